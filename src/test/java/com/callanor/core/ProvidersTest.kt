/*
 * Tests the pure parsing and request-building helpers of the Gemini, DeepSeek and ElevenLabs
 * clients, and how each one classifies HTTP failures into ServiceErrorKind. failure asserts that a
 * block throws ServiceException and returns it. kinds maps several status and body pairs through
 * one classify function, so a provider's whole error table fits in one assertion.
 */
package com.callanor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProvidersTest {
    private fun failure(block: () -> Unit) = assertThrows(ServiceException::class.java) { block() }
    private fun kinds(classify: (Int, String) -> ServiceException, vararg cases: Pair<Int, String>) =
        cases.map { (status, body) -> classify(status, body).kind }

    @Test
    fun geminiRepliesAndErrors() {
        // The reply has a thought part, text split across two parts around a non-text part, and a
        // fractional output token count.
        val reply = "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"想一想\",\"thought\":true},{\"text\":\"{\\\"a\\\":\"},{\"inlineData\":{}},{\"text\":\"1}\"}]}," +
            "\"finishReason\":\"STOP\"}],\"usageMetadata\":{\"promptTokenCount\":12,\"candidatesTokenCount\":3.9}}"
        // Thought and non-text parts are dropped, and the remaining text parts are joined.
        assertEquals("{\"a\":1}", GeminiApi.parseReply(reply))
        // The fractional count 3.9 is truncated to 3.
        assertEquals(12 to 3, GeminiApi.usage(reply))
        val cut = failure { GeminiApi.parseReply(reply.replace("STOP", "MAX_TOKENS")) }
        // A MAX_TOKENS stop is TRUNCATED, is marked as having received output, and names the
        // reason in its message.
        assertTrue(cut.kind == ServiceErrorKind.TRUNCATED && cut.receivedOutput && "MAX_TOKENS" in cut.message!!)
        // A blocked prompt also reports TRUNCATED.
        assertEquals(ServiceErrorKind.TRUNCATED, failure { GeminiApi.parseReply("{\"promptFeedback\":{\"blockReason\":\"SAFETY\"}}") }.kind)
        assertEquals(ServiceErrorKind.BAD_RESPONSE, failure { GeminiApi.parseReply("{\"candidates\":[]}") }.kind)
        // A non-JSON body is kept as the detail.
        assertEquals("<html>", failure { GeminiApi.parseReply("<html>") }.detail)
        // A 403 is INVALID_KEY unless the body says the location is unsupported; a 402 is
        // ARREARAGE.
        assertEquals(listOf(ServiceErrorKind.OTHER, ServiceErrorKind.INVALID_KEY, ServiceErrorKind.INVALID_KEY,
            ServiceErrorKind.ARREARAGE, ServiceErrorKind.RATE_LIMITED, ServiceErrorKind.OTHER),
            kinds(GeminiApi::classify, 403 to "User location is not supported", 400 to "{\"error\":{\"message\":\"API_KEY_INVALID\"}}",
                403 to "", 402 to "", 429 to "", 500 to "{\"error\":{\"message\":\"boom\"}}"))
        // The detail is the status plus error.message from the JSON body.
        assertEquals("HTTP 500: boom", GeminiApi.classify(500, "{\"error\":{\"message\":\"boom\"}}").detail)
        // Video bytes are inlined as base64, with bytes 1 and 2 encoding to AQI=.
        assertTrue("\"mimeType\":\"video/mp4\",\"data\":\"AQI=\"" in GeminiApi.videoBody(byteArrayOf(1, 2), 0.5, "p"))
    }

    @Test
    fun deepSeekRepliesAndErrors() {
        val ok = "{\"choices\":[{\"message\":{\"content\":\"{}\"},\"finish_reason\":\"stop\"}],\"usage\":{\"prompt_tokens\":5}}"
        assertEquals("{}", DeepSeekApi.parseReply(ok))
        // A missing completion count is null rather than 0.
        assertEquals(5 to null, DeepSeekApi.usage(ok))
        // A finish_reason of length is TRUNCATED.
        assertEquals(ServiceErrorKind.TRUNCATED, failure { DeepSeekApi.parseReply(ok.replace("\"stop\"", "\"length\"")) }.kind)
        // A message without content is BAD_RESPONSE.
        assertEquals(ServiceErrorKind.BAD_RESPONSE, failure { DeepSeekApi.parseReply("{\"choices\":[{\"message\":{}}]}") }.kind)
        assertEquals(listOf(ServiceErrorKind.INVALID_KEY, ServiceErrorKind.ARREARAGE, ServiceErrorKind.RATE_LIMITED, ServiceErrorKind.OTHER),
            kinds(DeepSeekApi::classify, 401 to "", 402 to "", 429 to "", 503 to "busy"))
        // A non-JSON body is appended as it is.
        assertEquals("HTTP 503: busy", DeepSeekApi.classify(503, "busy").detail)
        val body = DeepSeekApi.framesBody("m", listOf(DeepSeekApi.Frame(12.345, "QUJD")), "p")
        // Frame times are printed to one decimal, and each image goes in a JPEG data URL.
        assertTrue("时间 12.3 秒：" in body && "data:image/jpeg;base64,QUJD" in body)
    }

    @Test
    fun elevenLabsVoicesRequestsAndErrors() {
        // The page holds one full voice, one without a voice_id, and a bare number.
        val page = ElevenLabsApi.parseVoices(
            "{\"voices\":[{\"voice_id\":\"v1\",\"name\":\"甲\",\"use_case\":\"旁白\",\"preview_url\":\"u\"," +
                "\"labels\":{\"gender\":\"female\",\"accent\":\"台湾\",\"name\":\"乙\"}},{\"name\":\"无编号\"},3],\"has_more\":true,\"next_page_token\":\"t2\"}",
            "mine",
        )
        // Only the voice with an id survives. Its description joins use_case and accent,
        // labels.name is ignored, and the source passed in is kept on each voice.
        assertEquals(ElevenLabsApi.VoicePage(listOf(TtsVoice("v1", "甲", "", "female", "旁白 · 台湾", "u", "mine")), true, "t2"), page)
        // A top-level array is not a voice page.
        assertEquals(ServiceErrorKind.BAD_RESPONSE, failure { ElevenLabsApi.parseVoices("[]", "mine") }.kind)
        // The excited tone is sent as a bracketed tag before the text; neutral adds nothing.
        assertEquals(TtsRequest("[excited] 你好"), ElevenLabsApi.prepare("你好", NarrationTone.EXCITED))
        assertEquals(TtsRequest("你好"), ElevenLabsApi.prepare("你好", NarrationTone.NEUTRAL))
        // With automatic tone on, calm becomes a spoken instruction beside the text; with toneAuto
        // off it is dropped.
        assertEquals(TtsRequest("你好", "用舒缓、平静的语气说"), TtsText.request(AiOptions(), "你好", "calm"))
        assertEquals(TtsRequest("你好"), TtsText.request(AiOptions(toneAuto = false), "你好", "calm"))
        // The voice id is percent-encoded, and MP3 output is requested.
        assertEquals("${ElevenLabsApi.API}/v1/text-to-speech/a%20b?output_format=mp3_44100_128", ElevenLabsApi.synthesizeUrl("a b"))
        // The search is trimmed and UTF-8 percent-encoded; the page number and base URL come from
        // the arguments.
        assertEquals("b/v1/shared-voices?page_size=30&page=2&sort=trending&search=%E5%A5%B3%E5%A3%B0",
            ElevenLabsApi.libraryUrl(ElevenLabsApi.LibraryQuery(search = " 女声 "), 2, "b"))
        // Audio under 1_000 bytes is rejected as OTHER; exactly 1_000 bytes passes.
        assertEquals(ServiceErrorKind.OTHER, failure { ElevenLabsApi.checkAudio(ByteArray(999)) }.kind)
        ElevenLabsApi.checkAudio(ByteArray(1_000))

        // A 402 whose message refuses library voices is VOICE_UNAVAILABLE, while a bare 402 is
        // QUOTA_EXCEEDED. A 400 is classified by its detail.status or detail.code.
        assertEquals(listOf(ServiceErrorKind.VOICE_UNAVAILABLE, ServiceErrorKind.QUOTA_EXCEEDED, ServiceErrorKind.INVALID_KEY,
            ServiceErrorKind.VOICE_UNAVAILABLE, ServiceErrorKind.RATE_LIMITED, ServiceErrorKind.OTHER),
            kinds(ElevenLabsApi::classify,
                402 to "{\"detail\":{\"status\":\"payment_required\",\"message\":\"Free users cannot use library voices via the API\"}}",
                402 to "", 400 to "{\"detail\":{\"status\":\"invalid_api_key\"}}", 400 to "{\"detail\":{\"code\":\"voice_not_found\"}}",
                429 to "", 500 to "{\"detail\":\"oops\"}"))
        // The message names the provider and the status and carries a detail given as a plain
        // string.
        assertEquals("ElevenLabs 请求失败（HTTP 500）：oops", ElevenLabsApi.classify(500, "{\"detail\":\"oops\"}").message)
    }
}
