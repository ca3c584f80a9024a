/*
 * Runs an OkHttp request as a suspending call and returns the response body as bytes, turning
 * every failure into a ServiceException. send enqueues the call and resumes with the response or
 * with a mapped network error. It then reads the body on the IO dispatcher under a size cap and
 * passes non-success codes, with the body text, to the caller's classify function. Cancelling the
 * coroutine cancels the call.
 */
package com.callanor.android

import android.util.Log
import com.callanor.core.ServiceErrorKind
import com.callanor.core.ServiceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

internal class ServiceHttp(
    private val service: String,
    timeoutSeconds: Long,
    private val networkHint: String = ""
) {
    /**
     * The call timeout equals the read timeout, so timeoutSeconds bounds the whole exchange and
     * not just each read. Failed connections are never retried.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
    private val timeoutSeconds = timeoutSeconds

    suspend fun send(request: Request, classify: (Int, String) -> ServiceException): ByteArray {
        val response = suspendCancellableCoroutine<Response> { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call too, so it does not keep running
            // unobserved.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(networkError(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // A response that arrives after cancellation is closed here, since no caller
                    // remains to release it.
                    if (continuation.isActive) continuation.resume(response) else response.close()
                }
            })
        }
        return withContext(Dispatchers.IO) {
            response.use { http ->
                val bytes = try {
                    readLimited(http)
                } catch (e: ServiceException) {
                    // Caught before the IOException branch so the size-limit error keeps its
                    // BAD_RESPONSE kind.
                    throw e
                } catch (e: IOException) {
                    throw networkError(e)
                }
                if (!http.isSuccessful) {
                    // Failed responses are still read in full, so classify sees both the status
                    // code and the error text.
                    val exception = classify(http.code, String(bytes, Charsets.UTF_8))
                    Log.w(TAG, "$service ${exception.detail}")
                    throw exception
                }
                bytes
            }
        }
    }

    private fun readLimited(response: Response): ByteArray {
        val max = 32 * 1024 * 1024
        val output = ByteArrayOutputStream()
        requireNotNull(response.body).byteStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before writing, so the stored bytes never pass 32 MiB. For
                // example, with 10 KiB short of the cap, a 16 KiB read throws.
                if (output.size() + read > max) {
                    throw ServiceException(ServiceErrorKind.BAD_RESPONSE, "服务返回内容过大")
                }
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    private fun networkError(error: IOException): ServiceException = if (
        error is SocketTimeoutException || error.message?.contains("timeout", ignoreCase = true) == true || error is InterruptedIOException
    ) {
        ServiceException(ServiceErrorKind.TIMEOUT, "$service $timeoutSeconds 秒内没有回应，请稍后重试。", error.message.orEmpty())
    } else {
        ServiceException(ServiceErrorKind.NETWORK, "连不上 $service，请检查网络$networkHint。", error.message.orEmpty())
    }

    companion object { const val TAG = "AVO-AI" }
}
