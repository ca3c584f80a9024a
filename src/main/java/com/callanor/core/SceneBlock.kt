/*
 * Describes one serializable scene span; only start and end are required, and all other fields
 * have defaults.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class SceneBlock(
    val start: Double,
    val end: Double,
    val scene: String = "",
    val visibleText: List<String> = emptyList(),
    val entities: List<String> = emptyList(),
    val importance: Int = 0,
    val tags: List<String> = emptyList(),
    val background: String = "",
    val tone: String = NarrationTone.NEUTRAL.id,
) {
    /**
     * Recomputed as end minus start on each read; it has no backing field, so it is not
     * serialized.
     */
    val duration: Double get() = end - start
}
