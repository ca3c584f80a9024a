/*
 * Timing helpers for fitting narration into video gaps. They speed narration up to a capped tempo,
 * lower the original audio under narration spans, and write SRT subtitles.
 */
package com.callanor.core

import java.util.Locale
import kotlin.math.max

object Timeline {
    const val DUCK_GAIN = 0.30
    const val RAMP_MS = 300L
    const val MAX_TEMPO = 1.15

    fun tempo(audioMs: Long, availableMs: Long): Double {
        require(audioMs > 0)
        // The gap is floored at 500 ms and the tempo is clamped to 1.0–1.15. For example, 6000 ms
        // of audio in a 5000 ms gap gives 1.2, which is capped to 1.15.
        return (audioMs.toDouble() / max(500L, availableMs)).coerceIn(1.0, MAX_TEMPO).roundHalfEven(3)
    }

    fun tooLong(audioMs: Long, startMs: Long, limitMs: Long): Boolean {
        // The line is too long if it still ends more than 50 ms past the limit at the fitted
        // tempo.
        return startMs + audioMs / tempo(audioMs, limitMs - startMs) > limitMs + 50
    }

    // Gain of the original audio at timeMs: ducked inside narration spans, with linear ramps of RAMP_MS at each edge.
    fun originalGain(timeMs: Long, spans: List<Pair<Long, Long>>): Double {
        // Each span's ramp factor is clamped, and the summed total is clamped again, so
        // overlapping spans never duck below DUCK_GAIN. At 150 ms before a start, the factor is
        // 0.5 and the gain is 0.65.
        val duck = spans.sumOf { (start, end) ->
            minOf(
                (timeMs - start + RAMP_MS) / RAMP_MS.toDouble(),
                (end + RAMP_MS - timeMs) / RAMP_MS.toDouble(),
            ).coerceIn(0.0, 1.0)
        }.coerceIn(0.0, 1.0)
        return 1.0 - duck * (1.0 - DUCK_GAIN)
    }

    /**
     * Blank lines are dropped after sorting, so cue numbers stay consecutive starting from 1.
     */
    fun srt(lines: List<NarrationLine>): String =
        lines.sortedBy { it.startMs }.filter { it.text.isNotBlank() }.mapIndexed { index, line ->
            "${index + 1}\r\n${timecode(line.startMs)} --> ${timecode(line.endMs)}\r\n${line.text.trim()}\r\n\r\n"
        }.joinToString("")

    /**
     * For example, 3725042 ms becomes 01:02:05,042.
     */
    private fun timecode(ms: Long): String = String.format(
        Locale.ROOT,
        "%02d:%02d:%02d,%03d",
        ms / 3_600_000,
        ms / 60_000 % 60,
        ms / 1_000 % 60,
        ms % 1_000,
    )
}
