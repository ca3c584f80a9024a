package com.callanor.android

import android.content.Context
import android.util.Log
import com.callanor.core.ProjectStore
import com.callanor.core.SenseVoiceModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads and verifies the SenseVoice model files.
 *
 * Each file is fetched from the model's source list in order, resuming from a `.partial` file, and is
 * SHA-256 verified before it replaces the destination. A completed file gets a `.verified` marker holding
 * the verified digest, which readiness checks compare against.
 */
object SpeechModelStore {
    private const val TAG = "AVO-Model"
    private val mutableState = MutableStateFlow<State>(State.Missing(0L))
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    fun directory(context: Context): File = File(context.filesDir, "models/sensevoice")
    fun file(context: Context, f: SenseVoiceModel.File): File = File(directory(context), f.name)
    private fun partial(context: Context, file: SenseVoiceModel.File): File = File(directory(context), file.name + ".partial")
    private fun marker(context: Context, file: SenseVoiceModel.File): File = File(directory(context), file.name + ".verified")

    private fun verified(context: Context, artifact: SenseVoiceModel.File): Boolean {
        val destination = file(context, artifact)
        val proof = marker(context, artifact)
        return destination.isFile &&
            destination.length() == artifact.size &&
            proof.isFile &&
            runCatching { proof.readText().trim() }.getOrNull() == artifact.sha256
    }

    fun isReady(context: Context): Boolean = SenseVoiceModel.files.all { verified(context, it) }

    fun downloadedBytes(context: Context): Long = SenseVoiceModel.files.sumOf { artifact ->
        when {
            verified(context, artifact) -> artifact.size
            else -> partial(context, artifact).takeIf(File::isFile)?.length()?.coerceAtMost(artifact.size) ?: 0L
        }
    }

    /** Re-derive the public state from disk, unless a download or verification is in progress. */
    fun refresh(context: Context) {
        // In-progress states are owned by download and are not overwritten from disk.
        if (mutableState.value is State.Downloading || mutableState.value is State.Verifying) return
        mutableState.value = if (isReady(context)) State.Ready else State.Missing(downloadedBytes(context))
    }

    /** Sets the state after a download has stopped, recording [error] as a failure if given. */
    internal fun markStopped(context: Context, error: String?) {
        mutableState.value = when {
            isReady(context) -> State.Ready
            error != null -> State.Failed(error, downloadedBytes(context))
            else -> State.Missing(downloadedBytes(context))
        }
    }

    suspend fun download(context: Context, progress: (Long) -> Unit = {}) {
        directory(context).mkdirs()
        var completed = 0L
        mutableState.value = State.Downloading(downloadedBytes(context))
        for (artifact in SenseVoiceModel.files) {
            // completed counts only finished files; progress adds the partial's absolute length,
            // which includes bytes kept from earlier attempts.
            if (verified(context, artifact)) { completed += artifact.size; continue }
            val destination = file(context, artifact)
            val partial = partial(context, artifact)
            // A destination file without its marker is moved back to the partial path to be re-verified.
            if (destination.isFile && !marker(context, artifact).isFile) {
                partial.delete(); destination.renameTo(partial)
            }
            var failure: Exception? = null
            // The "model" base address setting holds the sources one per line; SenseVoiceModel.sources by default.
            for (base in AiPreferences(context).baseUrl("model", SenseVoiceModel.sources.joinToString("\n")).lines()) {
                try {
                    fetch(base + artifact.name, partial, artifact.size) { written ->
                        mutableState.value = State.Downloading(completed + written)
                        progress(completed + written)
                    }
                    mutableState.value = State.Verifying
                    val actual = ProjectStore.sha256(partial)
                    if (partial.length() == artifact.size && actual == artifact.sha256) {
                        destination.delete()
                        // This exception is not caught below, so a failed rename stops the
                        // download without trying other sources.
                        if (!partial.renameTo(destination)) throw IllegalStateException("无法保存模型文件")
                        // The marker is written only after the rename; if it is missing, the next
                        // download moves the destination back to the partial path and hashes it
                        // again.
                        ProjectStore.atomicWrite(marker(context, artifact), artifact.sha256.toByteArray())
                        Log.i(TAG, "${artifact.name} ready (${artifact.size} bytes) from $base")
                        // Clearing failure means an earlier source's error is dropped once a later
                        // source succeeds.
                        failure = null
                        break
                    }
                    Log.w(TAG, "${artifact.name} from $base: size ${partial.length()} sha $actual mismatch, discarded")
                    partial.delete()
                    mutableState.value = State.Downloading(completed)
                    failure = IOException("下载的模型文件校验不通过")
                } catch (error: IOException) {
                    // Cancellation is rethrown here instead of being treated as this source's failure;
                    // otherwise the partial file is kept and the next source is tried.
                    currentCoroutineContext().ensureActive()
                    Log.w(TAG, "${artifact.name} from $base failed at ${partial.length()} bytes: ${error.message}")
                    failure = error
                }
            }
            // failure is non-null here only when every source failed or rejected the file.
            failure?.let { throw IOException("模型下载失败（${it.message}）。已下载的部分会保留，联网后点「继续下载」。", it) }
            completed += artifact.size
        }
        check(isReady(context)) { "模型文件不完整" }
        mutableState.value = State.Ready
        // Leftover partials are removed only after every file has been verified.
        directory(context).listFiles()?.forEach { if (it.name.endsWith(".partial")) it.delete() }
    }

    private suspend fun fetch(url: String, partial: File, expectedSize: Long, progress: (Long) -> Unit) {
        // A partial longer than the expected size cannot be resumed, so it is discarded and the
        // download restarts from zero.
        if (partial.length() > expectedSize) partial.delete()
        val resumeFrom = partial.length()
        // A partial that already has the full size needs no request; the caller still hashes it
        // before accepting it.
        if (resumeFrom == expectedSize) return
        val request = Request.Builder().url(url)
            .header("User-Agent", "CallaNor-Android/0.4")
            .apply { if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-") }.build()
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call at once, which also aborts a blocking read.
        @OptIn(InternalCoroutinesApi::class)
        val onCancel = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) { call.cancel() }
        try {
            call.execute().use { response ->
                val append = when (response.code) { 206 -> true; 200 -> false
                    // A 416 means the range starts at or past the end, so fetch returns without
                    // writing and the hash check decides what happens to the partial.
                    416 -> return; else -> throw IOException("HTTP ${response.code}") }
                val body = response.body
                // On 200 the server ignored the Range header, so the stream opened with
                // append=false truncates the partial and writes from zero.
                var start = if (append) resumeFrom else 0L
                Log.i(TAG, "GET ${url.substringAfterLast('/')} from ${URI(url).host} at $start (HTTP ${response.code})")
                FileOutputStream(partial, append).use { out ->
                    val buffer = ByteArray(256 * 1024)
                    val source = body.byteStream()
                    var read = 0L
                    var lastProgress = 0L
                    val fsyncEvery = 8 * 1024 * 1024L
                    val progressEvery = 512 * 1024L
                    while (true) {
                        // InputStream does not observe cancellation, so poll it between blocking reads.
                        currentCoroutineContext().ensureActive()
                        val size = source.read(buffer)
                        if (size < 0) break
                        val next = start + size
                        if (next > expectedSize) throw IOException("文件比预期大")
                        // Free space (with 32 MiB headroom) is checked before the first write and after each sync.
                        if (read == 0L && partial.parentFile!!.usableSpace <= expectedSize - start + 32L * 1024 * 1024) {
                            throw IllegalStateException("存储空间不足，模型约需 240 MB")
                        }
                        out.write(buffer, 0, size)
                        start = next; read += size
                        // Sync to disk every 8 MiB.
                        if (read >= fsyncEvery) { out.fd.sync(); read = 0L }
                        // lastProgress starts at 0, not at resumeFrom, so a resumed download
                        // reports its position on the first read.
                        if (start - lastProgress >= progressEvery || start == expectedSize) { progress(start); lastProgress = start }
                    }
                    out.fd.sync()
                }
                // A short response leaves the partial in place for the next source or a later
                // resume.
                if (start != expectedSize) throw IOException("连接提前结束（${start}/$expectedSize）")
            }
        } finally { onCancel?.dispose() }
    }

    sealed interface State {
        data class Missing(val downloaded: Long) : State
        data class Downloading(val downloaded: Long) : State
        data object Verifying : State
        data class Failed(val message: String, val downloaded: Long) : State
        data object Ready : State
    }
}
