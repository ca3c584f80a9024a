package com.callanor.core

import kotlinx.serialization.Serializable

/**
 * Defaulted fields let sheets that omit them still deserialize.
 */
@Serializable
data class SceneSheet(
    val durationSeconds: Double,
    val blocks: List<SceneBlock>,
    /** Speech segments, kept apart from [blocks]. Empty by default. */
    val speech: List<SpeechSegment> = emptyList(),
    val model: String = "",
    /** Sampling rate used to build the sheet. */
    val framesPerSecond: Double = SceneAnalysis.FRAMES_PER_SECOND,
)
