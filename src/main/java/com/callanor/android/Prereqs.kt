/*
 * Folds configuration flags into two answers: whether voiceover can start, and whether a speech
 * download must come first.
 */
package com.callanor.android

/** Voiceover prerequisites derived from the current configuration. */
class Prereqs(
    val bailianOk: Boolean,
    val visionOk: Boolean,
    val speechReady: Boolean,
    val skipSpeech: Boolean,
    val modelBusy: Boolean,
) {
    /**
     * Skipping speech stands in for readiness, so starting is allowed even while speechReady is
     * false.
     */
    val canStart: Boolean get() = bailianOk && visionOk && (speechReady || skipSpeech)
    /**
     * True exactly when both services pass and only missing speech blocks canStart.
     */
    val needsDownload: Boolean get() = bailianOk && visionOk && !speechReady && !skipSpeech
}
