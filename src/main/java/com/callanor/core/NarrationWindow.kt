/*
 * Holds one timed narration slot tied to a scene block.
 */
package com.callanor.core

data class NarrationWindow(
    val id: Int,
    val blockIndex: Int,
    val start: Double,
    val limit: Double,
    val maxChars: Int,
    val block: SceneBlock,
) {
    /**
     * Example: start 2.5, limit 6.0 gives 3.5.
     */
    val seconds: Double get() = limit - start
}
