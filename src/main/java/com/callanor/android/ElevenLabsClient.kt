package com.callanor.android

import com.callanor.core.ElevenLabsApi
import com.callanor.core.TtsRequest
import com.callanor.core.TtsVoice
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client over [ElevenLabsApi]: builds requests, runs them, and maps error
 * statuses to a [com.callanor.core.ServiceException] via [ElevenLabsApi.classify].
 * URL, body and parse logic live in [ElevenLabsApi]; this adds only the wire.
 */
class ElevenLabsClient(
    private val key: String,
    private val base: String = ElevenLabsApi.API,
) {
    private val http = ServiceHttp("ElevenLabs", ElevenLabsApi.TIMEOUT_SECONDS)

    /**
     * requireKey runs each time a request is built, so whatever it rejects surfaces when a call is
     * made, not at construction.
     */
    private fun request(url: String) = Request.Builder()
        .url(url)
        .header("xi-api-key", requireKey(key, "ElevenLabs"))

    /** Synthesize [request] in [voiceId]; returns audio bytes on success. */
    suspend fun synthesize(request: TtsRequest, voiceId: String): ByteArray {
        val bytes = http.send(
            request(ElevenLabsApi.synthesizeUrl(voiceId, base))
                .post(ElevenLabsApi.synthesizeBody(request.text).toRequestBody(JSON))
                .build(),
            ElevenLabsApi::classify,
        )
        // A success status alone does not vet the body; checkAudio runs before the bytes are
        // returned.
        ElevenLabsApi.checkAudio(bytes)
        return bytes
    }

    /** The key owner's own voices, walking up to 20 pages. */
    suspend fun myVoices(): List<TtsVoice> {
        val out = mutableListOf<TtsVoice>()
        var token: String? = null
        repeat(20) { // bounded so an unterminating nextToken can't loop forever
            val bytes = http.send(
                request(ElevenLabsApi.myVoicesUrl(token, base)).get().build(),
                ElevenLabsApi::classify,
            )
            val page = ElevenLabsApi.parseVoices(String(bytes, Charsets.UTF_8), "mine")
            out += page.voices
            token = page.nextToken
            // Either signal ends the walk; a missing token is not followed even when hasMore is
            // true.
            if (!page.hasMore || token == null) return out
        }
        // Reached only after 20 pages; what was collected is returned without any error.
        return out
    }

    /** One page of the public library matching [query]. */
    suspend fun searchLibrary(query: ElevenLabsApi.LibraryQuery, page: Int): ElevenLabsApi.VoicePage {
        val bytes = http.send(
            request(ElevenLabsApi.libraryUrl(query, page, base)).get().build(),
            ElevenLabsApi::classify,
        )
        return ElevenLabsApi.parseVoices(String(bytes, Charsets.UTF_8), "library")
    }
}
