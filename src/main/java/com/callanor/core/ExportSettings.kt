package com.callanor.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * How the exported video should be captioned.
 *
 * Pure data with JSON encode/decode helpers; [normalized] clamps the values
 * into their allowed ranges.
 */
@Serializable
data class ExportSettings(
    /** Whether subtitles are burned into the exported video. */
    val subtitles: Boolean = true,
    /** Font size in points. [normalized] clamps it to [FONT_SIZE_MIN]..[FONT_SIZE_MAX]. */
    val fontSize: Double = FONT_SIZE_DEFAULT,
    /** Foreground caption colour as `#RRGGBB`. */
    val color: String = DEFAULT_COLOR,
    /** Render an outline around glyphs. */
    val outline: Boolean = true,
    /** Render a drop shadow. */
    val shadow: Boolean = true,
    /** Vertical position as a fraction; [normalized] clamps it to [POSITION_MIN]..[POSITION_MAX]. */
    val verticalPosition: Double = POSITION_DEFAULT,
    /** Output resolution of the export. */
    val resolution: ExportResolution = ExportResolution.ORIGINAL,
    /** Encoder quality of the export. */
    val quality: ExportQuality = ExportQuality.BALANCED,
) {
    /** Clamp/format-normalize this value object so equality/encoding is stable. */
    fun normalized(): ExportSettings = copy(
        subtitles = subtitles,
        fontSize = if (fontSize.isFinite()) fontSize.coerceIn(FONT_SIZE_MIN, FONT_SIZE_MAX) else FONT_SIZE_DEFAULT,
        color = if (parseColor(color) != null) color.uppercase() else DEFAULT_COLOR,
        verticalPosition = if (verticalPosition.isFinite()) verticalPosition.coerceIn(POSITION_MIN, POSITION_MAX) else POSITION_DEFAULT,
    )

    companion object {
        const val DEFAULT_COLOR = "#FFFFFF"
        const val FONT_SIZE_MIN = 12.0
        const val FONT_SIZE_MAX = 60.0
        const val FONT_SIZE_DEFAULT = 26.0
        const val POSITION_MIN = 0.02
        const val POSITION_MAX = 0.5
        // Each default lies inside its range, so normalizing a default instance changes nothing.
        const val POSITION_DEFAULT = 0.06

        /** Fraction of the video width that the caption box can occupy before wrapping. */
        const val BOX_WIDTH_FRACTION = 0.9

        /** Quick-pick colour palette. */
        val palette = listOf(
            DEFAULT_COLOR, "#FFED73", "#FFB000", "#3DDC97",
            "#5AC8FA", "#FF8FB1", "#FF5A5A", "#111111",
        )

        /** Parse a `#RRGGBB` string into a 24-bit colour int, or null if invalid. */
        fun parseColor(hex: String?): Int? {
            if (hex == null || hex.length != 7 || hex[0] != '#') return null
            // Six hex digits fit in an Int, since the largest is 0xFFFFFF.
            return hex.substring(1).toIntOrNull(16)
        }

        /** Returns true when the colour's luminance is below 96 (out of 255). */
        fun isDark(hex: String): Boolean {
            // An unparseable colour counts as not dark.
            val c = parseColor(hex) ?: return false
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            // Standard relative-luminance approximation.
            val lum = 0.299 * r + 0.587 * g + 0.114 * b
            // For example, #FFB000 gives 76.2 + 103.3 + 0 = 179.6, which is not dark, while
            // #111111 gives 17, which is dark.
            return lum < 96
        }

        /** JSON encoder that always writes default values. */
        private val json = Json { encodeDefaults = true }

        // Normalizes before writing, so stored JSON always holds in-range values and an uppercase
        // colour. With encodeDefaults, every field is written.
        fun encode(settings: ExportSettings): String = json.encodeToString(
            ExportSettings.serializer(),
            settings.normalized(),
        )

        /** Decodes settings leniently; falls back to defaults on null or invalid input. */
        fun decode(text: String?): ExportSettings = runCatching {
            // A null text makes `!!` throw inside runCatching, so null, malformed JSON or wrong
            // field types all yield defaults. Unknown keys are ignored, and missing keys take the
            // constructor defaults.
            Json { ignoreUnknownKeys = true }.decodeFromString(ExportSettings.serializer(), text!!)
        }.getOrNull()?.normalized() ?: ExportSettings()
    }
}
