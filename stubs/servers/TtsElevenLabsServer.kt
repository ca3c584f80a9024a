/*
 * Stand-in for the ElevenLabs API: a mockwebserver3 server on 127.0.0.1 that holds a small voice
 * catalog (the key owner's voices and the shared library) and answers as the service does:
 * POST /v1/text-to-speech/<voice>?output_format=mp3_<rate>_<kbps> speaks the text with TtsMp3 (404
 * voice_not_found for a voice outside the catalog, 400 for no text or a format MP3 can't have),
 * GET /v2/voices pages the owner's voices by next_page_token, GET /v1/shared-voices filters the
 * library by search, language and gender and pages it, and GET /preview/<voice>.mp3 speaks the
 * voice's name. Every /v1 and /v2 call wants an xi-api-key (401 without one). Runs point the
 * "elevenlabs" base address at [url].
 */
package com.callanor.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

/**
 * The catalog is only the two lists given here, fixed for the server's life, whereas the real
 * service reads the key owner's voices from the account and the shared library from its own store.
 */
class TtsElevenLabsServer(
    private val mine: List<Voice> = listOf(
        Voice("1AKkSX7KMPHIWuz76m0n", "Tiffy", "zh", "female", "narrative_story", "taiwanese"),
        Voice("gbp2mNTPHGYHGc4diGyL", "Nkate", "zh", "female", "conversational", "standard"),
    ),
    private val library: List<Voice> = listOf(
        Voice("Lb1Zh7MaleStory00001", "Lao Chen", "zh", "male", "narrative_story", "beijing"),
        Voice("Lb2Zh7FemaleNews0002", "Xiao Yu", "zh", "female", "news", "standard"),
        Voice("Lb3En7MaleDocu000003", "Arthur", "en", "male", "documentary", "british"),
        Voice("Lb4Ja7FemaleAnime004", "Hana", "ja", "female", "characters", "tokyo"),
    ),
) : LoopbackServer() {
    data class Voice(val id: String, val name: String, val language: String, val gender: String, val useCase: String, val accent: String)

    /** The base address to save as the "elevenlabs" setting (no trailing slash, like the real one). */
    val url: String get() = address("/").removeSuffix("/")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.encodedPath
        if (request.method == "GET" && path.startsWith("/preview/")) {
            val voice = (mine + library).firstOrNull { it.id == path.removePrefix("/preview/").removeSuffix(".mp3") }
                ?: return error(404, "voice_not_found", "No preview for $path")
            return audio(TtsMp3.speak(voice.name)!!)
        }
        if (request.headers["xi-api-key"].isNullOrBlank()) {
            return error(401, "needs_authorization", "Neither authorization header nor xi-api-key received, please provide one.")
        }
        val pageSize = url.queryParameter("page_size")?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        return when {
            request.method == "POST" && path.startsWith("/v1/text-to-speech/") -> {
                val id = url.pathSegments.last()
                if ((mine + library).none { it.id == id }) return error(404, "voice_not_found", "A voice with voice_id $id was not found.")
                val body = runCatching { Json.parseToJsonElement(request.body?.utf8() ?: "") as JsonObject }.getOrNull()
                val text = (body?.get("text") as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
                if (text.isBlank()) return error(400, "invalid_text", "Text must not be empty.")
                val format = url.queryParameter("output_format") ?: "mp3_44100_128"
                val parts = Regex("mp3_(\\d+)_(\\d+)").matchEntire(format)?.groupValues
                val bytes = parts?.let { TtsMp3.speak(text, it[1].toInt(), it[2].toInt()) }
                    ?: return error(400, "invalid_output_format", "Output format $format is not available.")
                audio(bytes)
            }
            request.method == "GET" && path == "/v2/voices" -> {
                val from = url.queryParameter("next_page_token")?.toIntOrNull() ?: 0
                val page = mine.drop(from).take(pageSize)
                val more = from + page.size < mine.size
                json(buildJsonObject {
                    putJsonArray("voices") {
                        page.forEach { voice ->
                            add(buildJsonObject {
                                put("voice_id", voice.id)
                                put("name", voice.name)
                                put("category", "premade")
                                putJsonObject("labels") {
                                    put("language", voice.language); put("gender", voice.gender)
                                    put("use_case", voice.useCase); put("accent", voice.accent)
                                }
                                put("preview_url", address("/preview/${voice.id}.mp3"))
                            })
                        }
                    }
                    put("has_more", more)
                    put("next_page_token", if (more) (from + page.size).toString() else null)
                })
            }
            request.method == "GET" && path == "/v1/shared-voices" -> {
                val search = url.queryParameter("search").orEmpty().lowercase()
                val found = library.filter { voice ->
                    (search.isEmpty() || search in "${voice.name} ${voice.useCase} ${voice.accent}".lowercase()) &&
                        url.queryParameter("language").let { it == null || it == voice.language } &&
                        url.queryParameter("gender").let { it == null || it == voice.gender }
                }
                val from = (url.queryParameter("page")?.toIntOrNull() ?: 0) * pageSize
                json(buildJsonObject {
                    putJsonArray("voices") {
                        found.drop(from).take(pageSize).forEach { voice ->
                            add(buildJsonObject {
                                put("voice_id", voice.id)
                                put("name", voice.name)
                                put("language", voice.language)
                                put("gender", voice.gender)
                                put("use_case", voice.useCase)
                                put("accent", voice.accent)
                                put("preview_url", address("/preview/${voice.id}.mp3"))
                            })
                        }
                    }
                    put("has_more", from + pageSize < found.size)
                })
            }
            else -> error(404, "not_found", "no such endpoint: ${request.method} $path")
        }
    }

    private fun audio(bytes: ByteArray) =
        MockResponse.Builder().addHeader("Content-Type", "audio/mpeg").body(Buffer().write(bytes)).build()

    private fun json(body: JsonObject, status: Int = 200) =
        MockResponse.Builder().code(status).addHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun error(status: Int, code: String, message: String) =
        json(buildJsonObject { putJsonObject("detail") { put("status", code); put("message", message) } }, status)
}
