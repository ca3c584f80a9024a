package com.callanor.core

import kotlinx.serialization.Serializable

/**
 * Cloud curation + voiceover options.
 *
 *  - [region] picks the endpoint region.
 *  - **Per-stage model** is chosen independently — see [visionModel] / [writerModel]
 *    / [ttsModel].
 *  - [voice] is the voice ID for Aliyun TTS.
 *  - [styleId] picks the narration voice persona — see [NarrationStyles].
 */
@Serializable
data class AiOptions(
    val region: String = "beijing",
    val visionModel: String = "qwen3.8-max",
    val writerModel: String = "qwen3.8-max",
    val ttsModel: String = "qwen-audio-3.1-tts-flash",
    val voice: String = "longyan_v3.1",
    val styleId: String = NarrationStyles.DEFAULT_STYLE_ID,
    /** Narration depth — a [NarrationDensity] id string. */
    val densityTier: String = NarrationDensity.LOWER.id,

    /** Whether the screenplay opens with a hook sentence. On by default. */
    val openingHook: Boolean = true,

    /** Optional free-form tone descriptor. */
    val customStyle: String = "",

    // ── Per-stage provider selection ─────────────────────────────────────
    /** Which vision family curates frames. */
    val visionProvider: String = VisionProviders.QWEN,
    /** Gemini counterpart of [visionModel]. */
    val geminiModel: String = GeminiApi.DEFAULT_MODEL,
    /** DeepSeek counterpart of [writerModel]. */
    val deepseekModel: String = DeepSeekApi.DEFAULT_MODEL,

    /** TTS backend; "aliyun" by default. */
    val ttsProvider: String = TtsProviders.ALIYUN,
    val elevenVoiceId: String = ElevenLabsApi.DEFAULT_VOICE_ID,
    val elevenVoiceName: String = "Tiffy",

    /** Automatic tone selection; on by default. */
    val toneAuto: Boolean = true,
) {
    /** Resolved [NarrationDensity] tier for this run. */
    val density: NarrationDensity get() = NarrationDensity.parse(densityTier)

    /** Resolved style descriptor for this run. */
    val style: NarrationStyle get() = NarrationStyles.get(styleId)
}
