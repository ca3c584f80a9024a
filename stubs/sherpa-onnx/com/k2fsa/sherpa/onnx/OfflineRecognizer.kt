/*
 * Stand-in for sherpa-onnx's offline recogniser (its Kotlin API over a native library and the
 * SenseVoice model, neither of which can be had here), with only the members SpeechRecognizer calls.
 * It recognises nothing: a stream that was fed audio decodes to the neutral marker [MARKER] with no
 * language, a stream fed nothing to empty text, so the segments the Vad finds keep their times
 * without a made-up transcript.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OfflineSenseVoiceModelConfig(val model: String, val language: String, val useInverseTextNormalization: Boolean)

class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig,
    val tokens: String,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)

class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig, val decodingMethod: String)

class OfflineRecognizerResult(val text: String, val lang: String)

class OfflineStream {
    internal var samples = 0

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples.size
    }

    fun release() = Unit
}

class OfflineRecognizer(assetManager: AssetManager?, val config: OfflineRecognizerConfig) {
    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) = Unit

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(if (stream.samples > 0) MARKER else "", "")

    fun release() = Unit

    companion object {
        const val MARKER = "（人声）"
    }
}
