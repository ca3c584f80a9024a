/*
 * Builds provider-specific speech requests from narration text and tone. It also derives the keys
 * that decide when cached audio can be reused. Both the cache key and the voice identity depend on
 * the provider chosen in AiOptions.
 */
package com.callanor.core

object TtsText {
    fun request(options: AiOptions, text: String, tone: String): TtsRequest {
        // With automatic tone off, every line is spoken neutrally.
        val parsedTone = if (options.toneAuto) NarrationTone.parse(tone) else NarrationTone.NEUTRAL
        return if (options.ttsProvider == TtsProviders.ELEVENLABS) {
            ElevenLabsApi.prepare(text, parsedTone)
        } else aliyun(text, parsedTone)
    }

    /**
     * Some tones become a bracket tag prepended to the text. HAPPY and CALM keep the text
     * unchanged and pass a Chinese style instruction instead.
     */
    fun aliyun(text: String, tone: NarrationTone): TtsRequest = when (tone) {
        NarrationTone.EXCITED -> TtsRequest("[excited]$text")
        NarrationTone.CURIOUS -> TtsRequest("[curious]$text")
        NarrationTone.SIGHS -> TtsRequest("[sighing]$text")
        NarrationTone.LAUGHS -> TtsRequest("[laughing]$text")
        NarrationTone.WHISPER -> TtsRequest("[whispers]$text")
        NarrationTone.HAPPY -> TtsRequest(text, "用开心、轻快的语气说")
        NarrationTone.CALM -> TtsRequest(text, "用舒缓、平静的语气说")
        NarrationTone.NEUTRAL -> TtsRequest(text)
    }

    /**
     * The key is built from the prepared request, so a change of tone or provider alters the key.
     */
    fun cacheKey(options: AiOptions, line: NarrationLine): String {
        val ready = request(options, line.text, line.tone)
        if (options.ttsProvider == TtsProviders.ELEVENLABS) {
            return "elevenlabs:" + ElevenLabsApi.cacheKey(options.elevenVoiceId, ready.text)
        }
        // Region, model, voice, text and instruction are all hashed behind a fixed prefix. A
        // change to any of them misses the cache.
        return ProjectStore.sha256(
            "tts-v2\n${options.region}\n${options.ttsModel}\n${options.voice}\n${ready.text}\n${ready.instruction}".toByteArray(),
        )
    }

    fun voiceIdentity(options: AiOptions): String {
        val base = if (options.ttsProvider == TtsProviders.ELEVENLABS) {
            "elevenlabs|eleven_v4|${options.elevenVoiceId}"
        } else "${options.region}|${options.ttsModel}|${options.voice}"
        // Turning tone off changes the identity, so audio made under each setting is kept apart.
        return if (options.toneAuto) base else base + "|tone-off"
    }
}
