/*
 * Holds one serializable transcript span: start and end times, its text, and a keep flag
 * defaulting to true.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class SpeechSegment(
    val start: Double,
    val end: Double,
    val text: String,
    val keep: Boolean = true,
) {
    /**
     * Computed on each read; start 1.5 and end 4.0 give 2.5.
     */
    val duration: Double get() = end - start
}
