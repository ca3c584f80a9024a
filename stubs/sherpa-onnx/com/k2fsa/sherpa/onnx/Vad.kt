/*
 * Stand-in for sherpa-onnx's Silero voice-activity detector (its Kotlin API over a native library
 * and an ONNX model, neither of which can be had here), with only the members SpeechRecognizer calls.
 * It finds speech by energy instead of the model: a window of windowSize samples is voiced when its
 * RMS reaches threshold × ENERGY_SCALE; a voiced stretch closes after minSilenceDuration of unvoiced
 * windows (trailing silence dropped) or at maxSpeechDuration, and is queued as a segment when it
 * lasts at least minSpeechDuration. The model asset is only opened, so a missing one fails as the
 * real detector does.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

class SileroVadModelConfig(
    val model: String,
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val windowSize: Int,
    val maxSpeechDuration: Float,
)

class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig,
    val sampleRate: Int,
    val numThreads: Int,
    val provider: String,
    val debug: Boolean,
)

/** [start] is the first sample of the segment, counted from the last [Vad.reset]. */
class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager?, val config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val window = silero.windowSize
    private val level = silero.threshold * ENERGY_SCALE
    private val minSilence = (silero.minSilenceDuration * config.sampleRate).toInt()
    private val minSpeech = (silero.minSpeechDuration * config.sampleRate).toInt()
    private val maxSpeech = (silero.maxSpeechDuration * config.sampleRate).toInt()
    private var pending = FloatArray(0)
    private var position = 0
    private val current = ArrayList<FloatArray>()
    private var start = 0
    private var silence = 0
    private val segments = ArrayDeque<SpeechSegment>()

    init {
        assetManager?.open(silero.model)?.use { it.read() }
    }

    fun acceptWaveform(samples: FloatArray) {
        val buffer = pending + samples
        var offset = 0
        while (offset + window <= buffer.size) {
            step(buffer.copyOfRange(offset, offset + window))
            offset += window
        }
        pending = buffer.copyOfRange(offset, buffer.size)
    }

    private fun step(frame: FloatArray) {
        val voiced = sqrt(frame.fold(0f) { sum, x -> sum + x * x } / frame.size) >= level
        if (current.isEmpty()) {
            if (voiced) { current += frame; start = position; silence = 0 }
        } else {
            current += frame
            silence = if (voiced) 0 else silence + window
            if (silence >= minSilence || current.size * window >= maxSpeech) close()
        }
        position += window
    }

    /** Queues the open stretch without its trailing silence, if what is left is long enough. */
    private fun close() {
        val voiced = current.take(current.size - silence / window)
        if (voiced.size * window >= minSpeech) {
            val samples = FloatArray(voiced.size * window)
            voiced.forEachIndexed { i, frame -> frame.copyInto(samples, i * window) }
            segments.addLast(SpeechSegment(start, samples))
        }
        current.clear()
        silence = 0
    }

    fun isSpeechDetected() = current.isNotEmpty()

    fun empty() = segments.isEmpty()

    fun front() = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    /** Drops the queued segments. */
    fun clear() = segments.clear()

    /** Forgets the open stretch and buffered samples; positions count from zero again. */
    fun reset() {
        current.clear()
        pending = FloatArray(0)
        position = 0
        silence = 0
    }

    /** Closes a stretch still open at the end of the audio. */
    fun flush() {
        if (current.isNotEmpty()) close()
    }

    fun release() = Unit

    companion object {
        /** Scales Silero's probability threshold to an RMS level: 0.5 gives 0.01 (about −40 dBFS). */
        const val ENERGY_SCALE = 0.02f
    }
}
