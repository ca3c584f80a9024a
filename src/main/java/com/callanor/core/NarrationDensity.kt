package com.callanor.core

/**
 * How much narration to put over the picture.
 */
enum class NarrationDensity(
    val id: String,
    val displayName: String,
    val targetRatio: Double,
) {
    HIGHER("higher", "较高", 0.55),
    MEDIUM("medium", "适中", 0.40),
    LOWER("lower", "偏低", 0.25),
    LOWEST("lowest", "最低", 0.12);

    /**
     * Ids match exactly and case-sensitively, so a null, differently cased or unknown id gives
     * LOWER.
     */
    companion object {
        // Unknown ids fall back to LOWER.
        fun parse(id: String?): NarrationDensity =
            entries.firstOrNull { it.id == id } ?: LOWER
    }
}
