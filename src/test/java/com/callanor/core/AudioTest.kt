/*
 * Tests three parts of the audio code: SpeechSegmenter cutting detected speech into timed, decoded
 * segments, its small helpers, and SincResampler's rate conversion. FakeVad replaces the detector,
 * so a frame's first sample alone decides speech. That lets each case be written as a list of
 * constant frames fed one window at a time.
 */
package com.callanor.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioTest {
    /** Marks every frame whose first sample is non-zero as speech; a silent frame ends the segment. */
    private class FakeVad : VoiceDetector {
        /**
         * Counts samples fed since reset; a segment records the position of its first speech frame
         * as its start sample.
         */
        private var position = 0
        private var current: Pair<Int, MutableList<Float>>? = null
        private val done = ArrayDeque<Pair<Int, FloatArray>>()
        override fun acceptWaveform(samples: FloatArray) {
            // A speech frame opens a segment at the current position if none is open, then appends
            // its samples.
            if (samples[0] != 0f) (current ?: (position to mutableListOf<Float>()).also { current = it }).second += samples.toList()
            else flush()
            position += samples.size
        }
        override fun isSpeechDetected() = current != null
        override fun flush() { current?.let { done += it.first to it.second.toFloatArray() }; current = null }
        override fun isEmpty() = done.isEmpty()
        override fun front() = done.first()
        override fun pop() { done.removeFirst() }
        override fun clear() { done.clear(); current = null }
        /**
         * Only the position is reset; finished segments stay queued until popped or cleared.
         */
        override fun reset() { position = 0 }
    }

    private fun segment(frames: List<Float>): Pair<List<RecognizedSegment>, List<Int>> {
        val out = mutableListOf<RecognizedSegment>()
        val decoded = mutableListOf<Int>()
        // The decoder records each segment's sample count and always answers 你好 with a tagged
        // language, which finish() returns cleaned as zh.
        val segmenter = SpeechSegmenter(FakeVad(), { decoded += it.size; "你好" to "<|zh|>" }) { out += it }
        frames.forEach { segmenter.accept(FloatArray(SpeechSegmenter.WINDOW) { _ -> it }) }
        assertEquals("zh", segmenter.finish())
        return out to decoded
    }

    @Test
    fun segmenterCutsNaturalAndForcedSegmentsOnTheFileTimeline() {
        // Seconds per frame; segment boundaries are asserted in multiples of it.
        val frame = SpeechSegmenter.WINDOW / SpeechSegmenter.SAMPLE_RATE.toDouble()
        // With 157 silent, 32 speech and 32 silent frames, the segment spans frames 157 to 189 on
        // the file timeline.
        val (natural, _) = segment(List(157) { 0f } + List(32) { 0.5f } + List(32) { 0f })
        assertEquals(listOf(RecognizedSegment(157 * frame, 189 * frame, "你好", "zh")), natural)

        // 16 s of speech with a quiet valley at 13.0–13.5 s: the 15 s cap cuts in the valley.
        val speech = List(500) { i -> if (i * SpeechSegmenter.WINDOW in 208_000 until 216_000) 0.001f else 0.5f }
        val (forced, decoded) = segment(speech)
        assertEquals(2, forced.size)
        assertEquals(0.0, forced[0].start, 0.0)
        // The first segment ends at 13.1 s, inside the valley rather than at the 15 s cap.
        assertEquals(13.1, forced[0].end, 1e-9)
        assertEquals(13.1, forced[1].start, 1e-9)
        assertEquals(16.0, forced[1].end, 0.05)
        // 13.1 s at 16 kHz is 209_600 samples, the length of the first decoded segment.
        assertEquals(209_600, decoded[0])

        // After a natural segment the silent frame that closed it stays buffered, so the later cut (13.15 s past
        // that frame, in the valley) and the tail keep their file times.
        val (after, _) = segment(List(32) { 0.5f } + 0f + speech)
        assertEquals(3, after.size)
        assertEquals(32 * frame + 13.15, after[1].end, 1e-9)
        // 32 + 1 + 500 frames put the end of the tail at frame 533.
        assertEquals(533 * frame, after[2].end, 0.01)
    }

    @Test
    fun segmenterHelpers() {
        // Wrapper marks and spaces are stripped, an empty tag is left as it is, and null becomes
        // empty.
        assertEquals(listOf("ru", "en", "<||>", ""), listOf("<|ru|>", " en ", "<||>", null).map { SpeechSegmenter.cleanLanguage(it) })
        // 100 zero samples still count as activity. A 3_200-sample all-zero buffer does not, but
        // one with a 0.01 tail after sample 1_600 does.
        assertTrue(SpeechSegmenter.hasVoiceActivity(FloatArray(100)))
        assertTrue(!SpeechSegmenter.hasVoiceActivity(FloatArray(3_200)))
        assertTrue(SpeechSegmenter.hasVoiceActivity(FloatArray(3_200) { if (it > 1_600) 0.01f else 0f }))
        // A segment ending before it starts is clamped to zero length, text is trimmed, and blank
        // text is dropped.
        val segs = listOf(RecognizedSegment(2.0, 1.0, " 嗨 ", null), RecognizedSegment(3.0, 4.0, "  ", "zh")).toSpeech()
        assertEquals(listOf(SpeechSegment(2.0, 2.0, "嗨")), segs)
    }

    private fun resample(inRate: Int, outRate: Int, n: Int, f: (Int) -> Double): List<Double> {
        val out = mutableListOf<Double>()
        val r = SincResampler(inRate, outRate) { out += it }
        repeat(n) { r.push(f(it)) }
        r.finish()
        return out
    }

    @Test
    fun resamplerKeepsPassbandAndRejectsAliases() {
        // Equal rates pass samples through unchanged.
        assertEquals(listOf(0.1, 0.2), resample(16_000, 16_000, 2) { (it + 1) / 10.0 })
        // 48k→16k and 44.1k→48k use the polyphase tables; 44.1k→44.099k evaluates the kernel directly.
        for ((inRate, outRate) in listOf(48_000 to 16_000, 44_100 to 48_000, 44_100 to 44_099)) {
            // 0.1 s of a constant must give outRate/10 samples; only the middle half is required
            // to stay within 2e-3 of 1.0.
            val out = resample(inRate, outRate, inRate / 10) { 1.0 }
            assertEquals(outRate / 10, out.size)
            out.subList(out.size / 4, out.size * 3 / 4).forEach { assertEquals(1.0, it, 2e-3) }
        }
        // 4_800 input samples give 1_600 outputs at 16 kHz, and the peak is taken over outputs 400
        // to 1_200.
        fun peak(freq: Double) = resample(48_000, 16_000, 4_800) { sin(2 * PI * freq * it / 48_000) }
            .let { it.subList(400, 1_200) }.maxOf { abs(it) }
        assertEquals(1.0, peak(1_000.0), 0.02)
        // 12 kHz lies above the 8 kHz Nyquist limit of the 16 kHz output, so it must fall below
        // 0.01 instead of folding back as an alias.
        assertTrue(peak(12_000.0) < 0.01)
    }
}
