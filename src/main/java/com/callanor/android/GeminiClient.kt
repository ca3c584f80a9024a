/*
 * Uploads a video clip with a prompt to Gemini in one JSON request, decodes the reply as UTF-8 and
 * returns its parsed text, logging clip size, elapsed time and token counts.
 */
package com.callanor.android

import android.util.Log
import com.callanor.core.GeminiApi
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import kotlin.text.Charsets

/**
 * System.nanoTime：单调时钟，计耗时不受墙钟（NTP/手动改时间）影响。
 */
class GeminiClient(
    private val key: String,
    private val base: String = GeminiApi.BASE_URL,
) {
    private val http = ServiceHttp("Gemini", 300, "（中国大陆无法直接访问）")

    suspend fun describeVideo(model: String, clip: File, fps: Double, prompt: String): String {
        // The whole clip is read into memory and embedded in the request body.
        val req = Request.Builder().url(GeminiApi.url(model, base))
            .header("x-goog-api-key", requireKey(key, "Gemini"))
            .post(GeminiApi.videoBody(clip.readBytes(), fps, prompt).toRequestBody(JSON)).build()
        // Timing starts after the body is built, so the logged figure excludes reading and
        // encoding the file.
        val t0 = System.nanoTime()
        val json = String(http.send(req, GeminiApi::classify), Charsets.UTF_8)
        val (promptTokens, completionTokens) = GeminiApi.usage(json)
        Log.i(ServiceHttp.TAG, "gemini $model clip=${clip.length()}B elapsed=${(System.nanoTime() - t0) / 1_000_000}ms prompt=$promptTokens completion=$completionTokens")
        return GeminiApi.parseReply(json)
    }
}
