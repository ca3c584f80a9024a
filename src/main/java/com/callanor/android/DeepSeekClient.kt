/*
 * Sends a set of frames and a prompt to a chat endpoint and returns the model's reply text.
 * DeepSeekApi builds the JSON body, classifies failures, and extracts token usage and the reply,
 * while ServiceHttp performs the send.
 */
package com.callanor.android

import android.util.Log
import com.callanor.core.DeepSeekApi
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** DeepSeek 客户端：按 DeepSeekApi 组帧。 */
class DeepSeekClient(
    private val key: String,
    private val endpoint: String = DeepSeekApi.ENDPOINT,
) {
    private val http = ServiceHttp("DeepSeek", 300L)

    /** 帧精看：画面 + prompt → 模型回复文本，并记录用量与耗时。 */
    suspend fun describeFrames(model: String, frames: List<DeepSeekApi.Frame>, prompt: String): String {
        val request = Request.Builder().url(endpoint)
            .header("Authorization", "Bearer ${requireKey(key, "DeepSeek")}")
            .post(DeepSeekApi.framesBody(model, frames, prompt).toRequestBody(JSON)).build()
        // Timing starts after the request is built, so the logged elapsed milliseconds cover only
        // the send and reading the body.
        val t = System.nanoTime()
        val raw = http.send(request, DeepSeekApi::classify).toString(Charsets.UTF_8)
        val (inTok, outTok) = DeepSeekApi.usage(raw)
        Log.i(ServiceHttp.TAG, "deepseek $model frames=${frames.size} " +
            "elapsed=${(System.nanoTime() - t) / 1_000_000}ms prompt=$inTok completion=$outTok")
        return DeepSeekApi.parseReply(raw)
    }
}
