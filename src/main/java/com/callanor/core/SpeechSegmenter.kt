package com.callanor.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Streaming segmenter that cuts 16 kHz audio into speech segments on file-timeline sample
 * positions; decode returns text and an optional language tag.
 */
class SpeechSegmenter(
    private val vad: VoiceDetector,
    private val decode: (FloatArray) -> Pair<String, String?>,
    private val emit: (RecognizedSegment) -> Unit,
) {
    companion object {
        const val SAMPLE_RATE = 16_000                         // 16 kHz mono
    const val WINDOW = 512                                // VAD frame
    const val SILENCE_RMS_THRESHOLD = 0.0003f             // at or below this → all-silence
    const val PRE_ROLL_SAMPLES = SAMPLE_RATE * 3           // 3.0 s lead-in kept
    const val MAX_DECODE_SAMPLES = SAMPLE_RATE * 20        // 20.0 s per decode call
    const val SOFT_SPLIT_SECONDS = 12.0f
    const val HARD_CAP_SAMPLES = SAMPLE_RATE * 15          // 15.0 s
    const val SAFETY_SEARCH_START_SAMPLES =
        (SOFT_SPLIT_SECONDS * SAMPLE_RATE).toInt()         // 12.0 s
    const val EOF_FALLBACK_CAP_SAMPLES = SAMPLE_RATE * 15  // 15.0 s
    const val IDLE_TRIM_AFTER_SAMPLES = SAMPLE_RATE * 1      // 1.0 s silence before trimming

        /** True when samples contain speech (RMS > SILENCE_RMS_THRESHOLD in any 100 ms window). */
        fun hasVoiceActivity(samples: FloatArray): Boolean {
            val winSize = SAMPLE_RATE / 10
            // Input shorter than 100 ms (1600 samples) counts as speech; a trailing partial window
            // is never measured.
            if (samples.size < winSize) return true
            var offset = 0
            while (offset + winSize <= samples.size) {
                var sum = 0f
                for (i in offset until (offset + winSize)) sum += samples[i] * samples[i]
                val rms = sqrt(sum / winSize)
                if (rms > SILENCE_RMS_THRESHOLD) return true
                offset += winSize
            }
            return false
        }

        /** <|ru|> → ru, <|en|> → en; bare codes pass through. */
        fun cleanLanguage(raw: String?): String {
            val tag = raw?.trim().orEmpty()
            // "<|ru|>" becomes "ru"; the length check leaves "<||>" unchanged.
            return if (tag.startsWith("<|") && tag.endsWith("|>") && tag.length > 4) tag.substring(2, tag.length - 2) else tag
        }
    }

    private val raw = FloatBuffer()
    private var rawFileStart = 0
    private var vadEpochFileStart = 0
    private var idleRunSamples = 0
    private var lastEmittedEndAbs = 0
    private val langCounts = HashMap<String, Int>()

    private fun decodeTail(chunk: FloatArray): Pair<String, String> {
        // Only the last 20.0 s is decoded.
        val window = if (chunk.size > MAX_DECODE_SAMPLES) {
            // Keeps the last 320000 samples; the emitted bounds still span the whole chunk.
            chunk.copyOfRange(chunk.size - MAX_DECODE_SAMPLES, chunk.size)
        } else chunk
        if (window.isEmpty()) return "" to ""
        val (text, lang) = decode(window)
        return text.trim() to cleanLanguage(lang)
    }

    /**
     * Emit one finished segment with file-timeline bounds `[startAbs, endAbs)` (samples).
     * `start` is clamped forward to the previous segment's `end`, so segments never overlap.
     * Only a chunk that decodes to non-empty text produces an emission. langCounts accrues on valid emits only.
     */
    private fun emitSegment(text: String, lang: String, startAbs: Int, endAbs: Int) {
        if (text.isEmpty()) return                          // skip empty — no entry
        // Example: startAbs 100 after a segment ending at 160 gives start 160; end is lifted to at
        // least start.
        val start = maxOf(startAbs, lastEmittedEndAbs)      // never overlaps the previous segment
        val end = maxOf(endAbs, start)
        lastEmittedEndAbs = end                             // advance once per valid emit
        // Languages are weighted by characters of text, not by segment count.
        if (lang.isNotEmpty()) langCounts[lang] = (langCounts[lang] ?: 0) + text.length
        emit(RecognizedSegment(
            start = start.toDouble() / SAMPLE_RATE,
            end = end.toDouble() / SAMPLE_RATE,
            text = text,
            language = lang.ifEmpty { null },
        ))
    }

    /** VAD fired a natural end-of-speech event: extract it, flush its raw slice, decode+emit, pop. */
    private fun drainNaturalSegments() {
        while (!vad.isEmpty()) {
            val (natStart, samples) = vad.front()
            // natStart is relative to the current VAD epoch, which restarts at each forced cut.
            val segStartAbs = vadEpochFileStart + natStart
            vad.pop()
            // The epoch after this boundary begins here; raw keeps only the audio buffered past it.
            val consumed = (segStartAbs + samples.size - rawFileStart).coerceIn(0, raw.size)
            raw.removeFront(consumed)
            // raw index 0 now maps to the sample right after this segment.
            rawFileStart += consumed
            val (text, lang) = decodeTail(samples)
            emitSegment(text, lang, segStartAbs, segStartAbs + samples.size)
        }
    }

    /** Safety splitter: past the first 12 s of buffered audio pick the energy valley and flush. */
    private fun forceSplitAtQuietestPoint() {
        if (raw.size <= SAFETY_SEARCH_START_SAMPLES) return
        val winSize = SAMPLE_RATE / 10                      // 100 ms energy window
        val stride = max(winSize / 2, 1)
        var bestWindowStart = SAFETY_SEARCH_START_SAMPLES
        var minimumEnergy = Float.MAX_VALUE
        var offset = SAFETY_SEARCH_START_SAMPLES
        while (offset + winSize <= raw.size) {
            var sumSq = 0f
            for (i in offset until offset + winSize) sumSq += raw.get(i) * raw.get(i)
            val rms = sqrt(sumSq / winSize)
            if (rms < minimumEnergy) {
                minimumEnergy = rms
                bestWindowStart = offset
            }
            offset += stride
        }

        // Cuts at the centre of the quietest 100 ms window. Example: a best window at offset
        // 200000 gives a cut at 200800.
        val rawCut = min(bestWindowStart + (winSize / 2), raw.size)
        // Emit raw[0..<rawCut] as its own chunk (NOT adopting the VAD flow's bounds).
        val rawPrefix = raw.copy(0, rawCut)
        val rawKept = raw.copy(rawCut, raw.size)
        val cutAbs = rawFileStart + rawCut
        val (text, lang) = decodeTail(rawPrefix)
        emitSegment(text, lang, rawFileStart, cutAbs)        // only if non-empty text

        // RESTART the epoch at the cut: window counter + all buffered VAD state reset to zero, then
        // the kept audio is re-fed in aligned multiples.
        vad.clear(); vad.reset()
        vadEpochFileStart = cutAbs
        // Only whole 512-sample frames are re-fed; a remainder under 512 samples stays in raw
        // without reaching the VAD.
        val keptAligned = (rawKept.size / WINDOW) * WINDOW
        var off = 0
        while (off + WINDOW <= keptAligned) {
            vad.acceptWaveform(rawKept.copyOfRange(off, off + WINDOW)); off += WINDOW
        }
        raw.clear(); raw.add(rawKept); rawFileStart = cutAbs
        drainNaturalSegments()
    }

    /** House-keeping: when the VAD has been idle for 1.0 s, drop the oldest raw audio beyond the pre-roll. */
    private fun capRawBufferWhenIdle() {
        if (vad.isSpeechDetected()) { idleRunSamples = 0; return }
        // Idle time grows in 512-sample frames, so trimming starts after 32 frames (16384
        // samples).
        idleRunSamples += WINDOW
        if (idleRunSamples >= IDLE_TRIM_AFTER_SAMPLES) {
            // Keeps only the last 3 s (48000 samples); rawFileStart advances so raw indices still
            // map onto the file.
            val trim = raw.size - PRE_ROLL_SAMPLES
            if (trim > 0) { raw.removeFront(trim); rawFileStart += trim }
        }
    }

    /**
     * Feed one 512-sample frame (16 kHz mono). Finished segments are delivered through `emit`.
     * [chunk] must be exactly [WINDOW] samples.
     */
    fun accept(chunk: FloatArray) {
        require(chunk.size == WINDOW)
        vad.acceptWaveform(chunk)
        raw.add(chunk); drainNaturalSegments()
        // Forces a cut only during speech once raw reaches 15 s (240000 samples); the search
        // starts at 12 s.
        if (vad.isSpeechDetected() && raw.size >= HARD_CAP_SAMPLES) forceSplitAtQuietestPoint()
        capRawBufferWhenIdle()
    }

    // ── finalize: the last open island is flushed as its OWN finished segment (no merge) ──
    /**
     * The last ≤15 s fragment is checked for voice activity by RMS, then flushed.
     * Silence-only tail raw contributes zero chars to langCounts. Returns the dominant language (or null).
     */
    fun finish(): String? {
        vad.flush(); drainNaturalSegments()
        val take = min(raw.size, EOF_FALLBACK_CAP_SAMPLES)
        // Tails under 0.3 s (4800 samples) are dropped without decoding.
        if (take >= SAMPLE_RATE * 3 / 10) {  // >= 0.3 s threshold
            val rawStart = raw.size - take
            val rawTail = raw.copy(rawStart, raw.size)
            if (hasVoiceActivity(rawTail)) {
                val segStart = rawFileStart + rawStart
                val (text, lang) = decodeTail(rawTail)
                emitSegment(text, lang, segStart, segStart + rawTail.size)
            }
            // else: drop entirely; raw contributed no langCounts entry
        }
        // Returns null when nothing was emitted with a language; ties follow HashMap iteration
        // order.
        return langCounts.maxByOrNull { it.value }?.key
    }

    /** Growable FloatArray with pop-front — just enough for the raw pre-roll buffer. */
    private class FloatBuffer {
        private var data = FloatArray(SAMPLE_RATE * 4)
        var size = 0; private set
        operator fun get(i: Int) = data[i]
        fun clear() { size = 0 }
        fun add(values: FloatArray) {
            // Doubles capacity, or grows to fit exactly when doubling is not enough.
            if (size + values.size > data.size) data = data.copyOf(maxOf(data.size * 2, size + values.size))
            System.arraycopy(values, 0, data, size, values.size); size += values.size
        }
        fun removeFront(n: Int) { System.arraycopy(data, n, data, 0, size - n); size -= n }
        fun copy(from: Int, to: Int) = data.copyOfRange(from, to)
    }
}
