package com.callanor.core

/** Narrator speech-boundary detection. */
interface VoiceDetector {
    /** Feed audio samples. */
    fun acceptWaveform(samples: FloatArray)

    /** Whether fed audio currently contains speech, or trailing speech has not been flushed yet. */
    fun isSpeechDetected(): Boolean

    /** Ask the detector to close a trailing speech segment. */
    fun flush()

    /** Whether no completed speech segment is waiting. */
    fun isEmpty(): Boolean

    /** Return a completed segment's start sample and its samples. */
    fun front(): Pair<Int, FloatArray>

    /** Remove the completed segment returned by [front]. */
    fun pop()

    /** Drop all queued audio and detector state. */
    fun clear()

    /** Reset detector state. */
    fun reset()
}
