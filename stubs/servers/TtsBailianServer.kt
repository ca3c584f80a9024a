/*
 * Stand-in for Alibaba Cloud Bailian (DashScope) speech synthesis: a mockwebserver3 server on
 * 127.0.0.1 that answers POST /api/v1/services/audio/tts/SpeechSynthesizer as the service does. It
 * wants a bearer key (401 InvalidApiKey without one), a model, input.text and input.voice, and
 * input.format mp3 at an MPEG-1 sample rate (400 InvalidParameter otherwise). It speaks the text with
 * TtsMp3 and answers with output.audio.url, a plain-http link on this server, as the service's
 * links are; GET /audio/<id>.mp3 is that second step and serves the audio. Runs point the "bailian"
 * base address at [url].
 */
package com.callanor.android

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

class TtsBailianServer : LoopbackServer() {
    private val audio = ConcurrentHashMap<String, ByteArray>()

    /** The base address to save as the "bailian" setting (no trailing slash, like the real one). */
    val url: String get() = address("/").removeSuffix("/")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (request.method == "GET" && path.startsWith("/audio/")) {
            val bytes = audio[path.removePrefix("/audio/").removeSuffix(".mp3")]
                ?: return error(404, "NoSuchKey", "The specified key does not exist.")
            return MockResponse.Builder().addHeader("Content-Type", "audio/mpeg").body(Buffer().write(bytes)).build()
        }
        if (request.method != "POST" || path != "/api/v1/services/audio/tts/SpeechSynthesizer") {
            return error(404, "NotFound", "no such endpoint: ${request.method} $path")
        }
        val key = request.headers["Authorization"]?.removePrefix("Bearer")?.trim().orEmpty()
        if (key.isEmpty()) return error(401, "InvalidApiKey", "No API-key provided.")
        val body = runCatching { Json.parseToJsonElement(request.body?.utf8() ?: "") as JsonObject }.getOrNull()
        val input = body?.get("input") as? JsonObject
        fun text(obj: JsonObject?, name: String) = (obj?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
        val missing = listOf("model" to text(body, "model"), "input.text" to text(input, "text"), "input.voice" to text(input, "voice"))
            .firstOrNull { it.second.isBlank() }
        if (missing != null) return error(400, "InvalidParameter", "Missing required parameter: ${missing.first}")
        val format = text(input, "format").ifEmpty { "mp3" }
        val sampleRate = (input?.get("sample_rate") as? JsonPrimitive)?.intOrNull ?: 44_100
        val bytes = (if (format == "mp3") TtsMp3.speak(text(input, "text"), sampleRate) else null)
            ?: return error(400, "InvalidParameter", "Unsupported format $format at $sampleRate Hz")
        val id = UUID.randomUUID().toString()
        audio[id] = bytes
        val reply = buildJsonObject {
            put("request_id", UUID.randomUUID().toString())
            putJsonObject("output") {
                put("finish_reason", "stop")
                putJsonObject("audio") {
                    put("id", id)
                    put("url", address("/audio/$id.mp3"))
                    put("expires_at", System.currentTimeMillis() / 1000 + 86_400)
                }
            }
            putJsonObject("usage") { put("characters", text(input, "text").length) }
        }
        return MockResponse.Builder().addHeader("Content-Type", "application/json").body(reply.toString()).build()
    }

    private fun error(status: Int, code: String, message: String) = MockResponse.Builder()
        .code(status)
        .addHeader("Content-Type", "application/json")
        .body(buildJsonObject { put("request_id", UUID.randomUUID().toString()); put("code", code); put("message", message) }.toString())
        .build()
}
