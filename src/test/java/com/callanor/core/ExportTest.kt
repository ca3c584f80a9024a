/*
 * Tests the pure export planning code: subtitle line breaking; ExportPlan's sizes, bit rates,
 * sample points, cues and layout; settings encoding; and Timeline's tempo, ducking and SRT output.
 * Each assertion pins a worked value, so a change in a formula shows up here as a changed number.
 */
package com.callanor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportTest {
    /**
     * Every character has width 1, so max is a character count.
     */
    private val width: (String) -> Double = { it.length.toDouble() }
    private fun wrap(text: String, max: Double) = SubtitleLineBreaker.wrapAll(text, max, width)

    @Test
    fun lineBreakerKeepsWordsAndPunctuationRules() {
        // The full stop is not left alone at the start of a line; it pulls 好 down with it.
        assertEquals(listOf("我们", "好。"), wrap("我们好。", 3.0))
        // Opening brackets stay with the following character and closing ones with the preceding
        // one.
        assertEquals(listOf("看看", "（书", "本）"), wrap("看看（书本）", 3.0))
        // Leading spaces are dropped and runs of spaces collapse to one.
        assertEquals(listOf("hello world", "foo"), wrap("  hello   world foo", 11.0))
        // A word longer than the width is split at the limit.
        assertEquals(listOf("abcd", "ef 好"), wrap("abcdef 好", 4.0))
        // CRLF and LF both break lines, and an empty line survives.
        assertEquals(listOf("第一行", "", "第三行"), wrap("第一行\r\n\n第三行", 10.0))
    }

    @Test
    fun exportPlanSizesRatesAndCues() {
        // Landscape scales to 1280×720, portrait keeps its orientation, and a preset larger than
        // the source keeps the source size.
        assertEquals(1280 to 720, ExportPlan.targetSize(1920, 1080, ExportResolution.P720))
        assertEquals(720 to 1280, ExportPlan.targetSize(1080, 1920, ExportResolution.P720))
        assertEquals(1280 to 720, ExportPlan.targetSize(1280, 720, ExportResolution.P1080))
        assertEquals(listOf(ExportResolution.ORIGINAL), ExportPlan.available(1280, 720))
        assertEquals("720p（1280×720）", ExportPlan.resolutionLabel(1920, 1080, ExportResolution.P720))
        // Video is copied when subtitles are off and nothing is scaled; subtitles force a
        // re-encode.
        assertTrue(ExportPlan.copiesVideo(false, 1280, 720, ExportResolution.P1080))
        assertFalse(ExportPlan.copiesVideo(true, 1280, 720, ExportResolution.ORIGINAL))

        val source = ExportPlan.sourceVideoBitRate(0, 10_000_000, 10_000, listOf(0L))
        assertEquals(7_872_000L, source)
        val full = 1920 to 1080
        val small = 1280 to 720
        // The BALANCED cap here is two thirds of the source rate: 7_872_000 × 2 / 3 = 5_248_000.
        // HIGH has no cap.
        assertEquals(5_248_000L, ExportPlan.capBitRate(source, full, small, ExportQuality.BALANCED))
        assertNull(ExportPlan.capBitRate(source, full, small, ExportQuality.HIGH))
        // 4_618_240 is 0.88 of the 5_248_000 cap.
        assertEquals(4_618_240L, ExportPlan.targetBitRate(source, full, small, 30.0, ExportQuality.BALANCED))
        // With no source rate or size and a NaN frame rate, the target is still positive:
        // 2_764_800, three times the 1280 × 720 pixel count.
        assertEquals(2_764_800L, ExportPlan.targetBitRate(0, 0 to 0, small, Double.NaN, ExportQuality.BALANCED))
        // 2_850_000 is 0.95 of the third argument; when the second argument is below the third, no
        // lowered rate is returned.
        assertEquals(2_850_000L, ExportPlan.loweredBitRate(4_000_000, 4_000_000, 3_000_000))
        assertNull(ExportPlan.loweredBitRate(4_000_000, 2_000_000, 3_000_000))
        // A 60 s clip yields 30 points, the first spanning 500 to 1_000 ms.
        val points = ExportPlan.samplePoints(60_000)
        assertEquals(30, points.size)
        assertEquals(500L to 1_000L, points[0])

        val cues = ExportPlan.cues(listOf(
            NarrationLine(2, 900, 3_000, 2_000, " 乙 "),
            NarrationLine(1, 0, 800, 400, "甲"),
            NarrationLine(3, 2_500, 3_000, 2_600, " "),
        ))
        // Cues are ordered by start, trimmed, and blank ones dropped. The first cue ends at 850,
        // 50 ms before the next one starts, not at its own 400.
        assertEquals(listOf(SubtitleCue(0, 850, "甲"), SubtitleCue(900, 2_000, "乙")), cues)
        // Cue ends are exclusive, and times in a gap give -1.
        assertEquals(listOf(0, -1, 1, -1), listOf(849L, 850L, 900L, 2_000L).map { ExportPlan.cueAt(cues, it) })

        val base = ExportSettings(subtitles = false)
        // Settings with subtitles off leave the key unchanged; differing settings yield differing
        // keys.
        assertEquals("k", ExportPlan.exportKey("k", base))
        assertNotEquals(ExportPlan.exportKey("k", base.copy(subtitles = true)), ExportPlan.exportKey("k", base.copy(resolution = ExportResolution.P720)))
    }

    @Test
    fun layoutFollowsSettings() {
        val l = ExportPlan.layout(1920, 1080, ExportSettings())
        // At 1920×1080 with defaults the em is 70.705 px, the box is 1920 minus two 96 px margins,
        // and the outline is 6% of the em.
        assertEquals(70.705, l.emPx, 0.001)
        assertEquals(listOf(96, 65, 0xFFFFFFFF.toInt(), 0xD9000000.toInt()), listOf(l.marginH, l.marginV, l.textColor, l.edgeColor))
        assertEquals(1728.0, l.boxWidth, 1e-9)
        assertEquals(70.705 * 0.06, l.outlinePx, 0.001)
        // Dark text gets a light edge; out-of-range values are clamped first.
        val dark = ExportPlan.layout(1920, 1080, ExportSettings(color = "#111111", outline = false, fontSize = 500.0, verticalPosition = 2.0))
        // A font size of 500 is clamped to 60, and a vertical position of 2.0 clamps to a 540 px
        // margin, half the frame height.
        assertEquals(listOf(0xFF111111.toInt(), 0xD9FFFFFF.toInt(), 540), listOf(dark.textColor, dark.edgeColor, dark.marginV))
        assertEquals(60 * 1080 / ExportPlan.REFERENCE_FRAME_HEIGHT, dark.emPx, 1e-9)
        assertEquals(0.0, dark.outlinePx, 0.0)
        // Colours are upper-cased through an encode/decode round trip, and undecodable text
        // decodes to the default settings.
        assertEquals(ExportSettings(color = "#ABCDEF"), ExportSettings.decode(ExportSettings.encode(ExportSettings(color = "#abcdef"))))
        assertEquals(ExportSettings(), ExportSettings.decode("{bad"))
    }

    @Test
    fun timelineTempoDuckingAndSrt() {
        // A ratio of 1.2 is held to 1.15, while 1.02 is kept as it is.
        assertEquals(1.15, Timeline.tempo(6_000, 5_000), 0.0)
        assertEquals(1.02, Timeline.tempo(5_100, 5_000), 0.0)
        assertEquals(1.0, Timeline.tempo(100, 100), 0.0)
        // With 0 and 5_000, 6_000 is too long and 5_500 still fits.
        assertTrue(Timeline.tooLong(6_000, 0, 5_000))
        assertFalse(Timeline.tooLong(5_500, 0, 5_000))
        val spans = listOf(1_000L to 2_000L)
        // Original audio sits at 0.3 under narration and at 1.0 well away from it; 150 ms outside
        // each edge it is 0.65, halfway between.
        assertEquals(listOf(1.0, 0.65, 0.3, 0.3, 0.65, 1.0),
            listOf(0L, 850L, 1_000L, 2_000L, 2_150L, 3_000L).map { Timeline.originalGain(it, spans) }.map { Math.round(it * 100) / 100.0 })
        // Overlapping spans do not duck further than a single span.
        assertEquals(0.3, Timeline.originalGain(1_500, spans + spans), 1e-9)
        val srt = Timeline.srt(listOf(
            NarrationLine(2, 3_661_001, 3_700_000, 3_662_500, " 二 "),
            NarrationLine(1, 0, 1_000, 900, "一"),
            NarrationLine(3, 4_000_000, 4_100_000, 4_000_500, " "),
        ))
        // Lines are ordered, trimmed, and blank ones dropped. Hours are written out in full, so
        // 3_661_001 ms becomes 01:01:01,001.
        assertEquals("1\r\n00:00:00,000 --> 00:00:00,900\r\n一\r\n\r\n2\r\n01:01:01,001 --> 01:01:02,500\r\n二\r\n\r\n", srt)
    }
}
