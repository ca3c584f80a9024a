/*
 * Describes a serializable narration style and remaps requested tones through its own tone table
 * before use.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class NarrationStyle(
    val id: String,
    val category: String = "",
    val name: String = "",
    val summary: String = "",
    val prompt: String = "",
    val rules: List<String> = emptyList(),
    val forbidVisibleText: Boolean = false,
    val requireInfoPoint: Boolean = false,
    val toneMap: Map<String, String> = emptyMap(),
) {
    /**
     * Looks up the tone's id in toneMap. A mapped value is parsed, so an unrecognized value yields
     * NEUTRAL rather than the original tone, e.g. {"whisper": "calm"} turns WHISPER into CALM.
     */
    fun mapTone(tone: NarrationTone): NarrationTone {
        val mapped = toneMap[tone.id]
        if (mapped != null) {
            return NarrationTone.parse(mapped)
        }
        return tone
    }
}
