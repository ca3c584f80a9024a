/*
 * Stand-in for the AI providers the narration calls, on 127.0.0.1 (mockwebserver3): Bailian's
 * compatible-mode chat (plain and SSE streaming), Gemini generateContent and DeepSeek
 * chat/completions. No model runs here. Each reply is built from its request, in the shapes the
 * clients and SceneAnalysis.parse / NarrationWriting.parse read: a scene-sheet request gets one
 * scene block per three frames it was sent (read from their time labels; for a Gemini clip, per
 * three sampling steps over the length the prompt gives), keeping the speech ids the prompt lists;
 * a writing request gets one line per window id it asks for ("共 N 项"). A request without its key
 * gets the provider's error status.
 */
package com.callanor.android

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

class ProviderServer : LoopbackServer() {
    /** Points the app's "bailian", "gemini" and "deepseek" base addresses at this server. */
    fun pointAt(context: Context) {
        val preferences = AiPreferences(context)
        preferences.saveBaseUrl("bailian", server.url("/").toString().removeSuffix("/"))
        preferences.saveBaseUrl("gemini", server.url("/v1beta/models/").toString())
        preferences.saveBaseUrl("deepseek", server.url("/chat/completions").toString())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val body = Json.parseToJsonElement(request.body?.utf8() ?: "{}").jsonObject
        val bearer = request.headers["Authorization"].orEmpty().removePrefix("Bearer ").isNotBlank()
        return when {
            path == "/compatible-mode/v1/chat/completions" -> when {
                !bearer -> json(401, """{"error":{"code":"invalid_api_key","message":"You didn't provide an API key.","type":"invalid_request_error"}}""")
                body["stream"] == JsonPrimitive(true) -> stream(answer(messageTexts(body)))
                else -> json(200, chatReply(answer(messageTexts(body))))
            }
            path == "/chat/completions" ->
                if (bearer) json(200, chatReply(answer(messageTexts(body))))
                else json(401, """{"error":{"message":"Authentication Fails, no api key provided","type":"authentication_error"}}""")
            path.endsWith(":generateContent") ->
                if (request.headers["x-goog-api-key"].isNullOrBlank()) {
                    json(403, """{"error":{"code":403,"message":"Method doesn't allow unregistered callers.","status":"PERMISSION_DENIED"}}""")
                } else json(200, geminiReply(body))
            else -> json(404, """{"error":{"message":"not found"}}""")
        }
    }

    /** The text parts of the user message. */
    private fun messageTexts(body: JsonObject): List<String> {
        val content = body["messages"]!!.jsonArray.last().jsonObject["content"]!!
        if (content is JsonPrimitive) return listOf(content.content)
        return content.jsonArray.mapNotNull { (it.jsonObject["text"] as? JsonPrimitive)?.content }
    }

    /** A scene sheet for a frames request (its time labels give the frames), or the lines of a writing request. */
    private fun answer(texts: List<String>): String {
        val prompt = texts.first { FRAME_TIME.find(it) == null }
        if ("keep_speech" !in prompt) return lines(prompt)
        val times = texts.mapNotNull { FRAME_TIME.find(it)?.groupValues?.get(1)?.toDouble() }
        return scenes(times, chunkLength(prompt), prompt)
    }

    private fun geminiReply(body: JsonObject): String {
        val parts = body["contents"]!!.jsonArray[0].jsonObject["parts"]!!.jsonArray.map { it.jsonObject }
        val fps = parts.first()["videoMetadata"]!!.jsonObject["fps"]!!.jsonPrimitive.double
        val prompt = parts.last()["text"]!!.jsonPrimitive.content
        val length = chunkLength(prompt)
        val times = generateSequence(0.0) { it + 1 / fps }.takeWhile { it < length - 0.05 }.toList()
        return buildJsonObject {
            putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") { putJsonArray("parts") { addJsonObject { put("text", scenes(times, length, prompt)) } } }
                    put("finishReason", "STOP")
                }
            }
            putJsonObject("usageMetadata") { put("promptTokenCount", prompt.length); put("candidatesTokenCount", times.size) }
        }.toString()
    }

    private fun chunkLength(prompt: String) = Regex("时长 ([0-9.]+) 秒").find(prompt)!!.groupValues[1].toDouble()

    private fun scenes(times: List<Double>, length: Double, prompt: String): String {
        val starts = times.filterIndexed { i, _ -> i % FRAMES_PER_SCENE == 0 }
        return buildJsonObject {
            putJsonArray("blocks") {
                starts.forEachIndexed { i, start ->
                    addJsonObject {
                        put("start", start)
                        put("end", starts.getOrElse(i + 1) { length })
                        put("scene", "从 $start 秒起的一段画面")
                        putJsonArray("visible_text") {}
                        putJsonArray("entities") {}
                        put("importance", 60)
                        putJsonArray("tags") { add("过渡") }
                        put("background", "")
                        put("tone", "neutral")
                    }
                }
            }
            putJsonArray("keep_speech") { SPEECH_ID.findAll(prompt).forEach { add(it.groupValues[1].toInt()) } }
        }.toString()
    }

    private fun lines(prompt: String): String {
        val count = Regex("共 (\\d+) 项").find(prompt)!!.groupValues[1].toInt()
        return buildJsonArray {
            for (id in 1..count) addJsonObject { put("id", id); put("text", "第${numeral(id)}处旁白") }
        }.toString()
    }

    /** Chinese numerals up to 99, as the writing rules ask for. */
    private fun numeral(n: Int): String {
        val digits = "零一二三四五六七八九"
        if (n < 10) return digits[n].toString()
        return (if (n >= 20) digits[n / 10].toString() else "") + "十" + (if (n % 10 > 0) digits[n % 10].toString() else "")
    }

    private fun chatReply(content: String) = buildJsonObject {
        putJsonArray("choices") {
            addJsonObject {
                put("index", 0)
                putJsonObject("message") { put("role", "assistant"); put("content", content) }
                put("finish_reason", "stop")
            }
        }
        putJsonObject("usage") { put("prompt_tokens", 0); put("completion_tokens", content.length) }
    }.toString()

    /** The reply as SSE: content deltas, a stop chunk, a usage chunk and [DONE]. */
    private fun stream(content: String): MockResponse {
        val events = content.chunked(16).map { piece ->
            buildJsonObject { putJsonArray("choices") { addJsonObject { putJsonObject("delta") { put("content", piece) } } } }
        } + buildJsonObject { putJsonArray("choices") { addJsonObject { putJsonObject("delta") {}; put("finish_reason", "stop") } } } +
            buildJsonObject { put("choices", JsonArray(emptyList())); putJsonObject("usage") { put("completion_tokens", content.length) } }
        val body = events.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n"
        return MockResponse.Builder().code(200).addHeader("Content-Type", "text/event-stream").body(body).build()
    }

    private fun json(code: Int, body: String) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body).build()

    private companion object {
        const val FRAMES_PER_SCENE = 3
        val FRAME_TIME = Regex("^时间 ([0-9.]+) 秒")
        val SPEECH_ID = Regex("#(\\d+) \\[")
    }
}
