package com.callanor.core

import kotlinx.serialization.Serializable

/**
 * One point on the narration timeline: the text to voice at [startMs], with [limitMs] and
 * [endMs] both required to lie after [startMs].
 */
@Serializable
public data class NarrationLine(
    val id: Int,
    val startMs: Long,
    val limitMs: Long,
    val endMs: Long,
    val text: String,
    val tone: String = "neutral",
    /**
     * The longest utterance (in characters) for this line's slot; defaults to 0.
     */
    val maxChars: Int = 0,
    val blockIndex: Int = -1,
    val problems: List<String> = emptyList(),
) {
    init {
        // Ids start at 1; zero or a negative id throws IllegalArgumentException.
        require(id > 0)
        // Only startMs is checked against the others, so limitMs may fall before or after endMs.
        require(startMs >= 0 && limitMs > startMs && endMs > startMs)
    }
}
