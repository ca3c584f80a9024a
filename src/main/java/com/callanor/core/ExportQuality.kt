/*
 * Each quality sets the factors ExportPlan uses for its target rate, its cap and its per-pixel
 * fallback; HIGH has no cap.
 */
package com.callanor.core

enum class ExportQuality(
    val displayName: String,
    val sourceFactor: Double,
    val capFactor: Double?,
    val fallbackBitsPerPixel: Double,
) {
    BALANCED("与原片接近（推荐）", 1.32, 1.5, 0.100),
    HIGH("高画质（文件更大）", 1.69, null, 0.140),
    SMALL("省空间（文件更小）", 0.92, 1.0, 0.070),
}
