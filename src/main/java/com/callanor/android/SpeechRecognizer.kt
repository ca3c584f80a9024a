/*
 * Turns the audio of a media file into timed text segments and a detected language. recognize
 * decodes the audio into a temporary little-endian float PCM file, then hands it to run. run loads
 * a SenseVoice offline recognizer and a Silero voice detector, streams the file block by block
 * into a SpeechSegmenter, and collects the segments it emits. Progress is reported as one
 * fraction: decoding fills 0 to 0.2, model loading starts at 0.2, and recognition fills 0.2 to
 * 1.0.
 */
package com.callanor.android

import android.content.Context
import android.util.Log
import com.callanor.core.RecognizedSegment
import com.callanor.core.SenseVoiceModel
import com.callanor.core.SpeechCache
import com.callanor.core.SpeechSegmenter
import com.callanor.core.VoiceDetector
import com.callanor.core.toSpeech
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext

/**
 * Recognizes the speech of one source file.
 */
class SpeechRecognizer(private val context: Context) {

    companion object {
        private const val TAG = "AVO-Speech"

        // Only one recognition runs at a time.
        private val gate = Mutex()
    }

    /**
     * Returns an empty cache, without loading any model, when the file has no audio track or too
     * few samples.
     */
    suspend fun recognize(
        source: File,
        durationMs: Long,
        workDir: File,
        progress: (String, Double) -> Unit,
    ): SpeechCache {
        // The mutex lives in the companion object, so it serializes calls across every instance. A
        // second caller suspends until the first caller's PCM file is deleted.
        gate.withLock {
            // Throws IllegalStateException before any decoding if the model files are not ready.
            check(SpeechModelStore.isReady(context)) { "原声识别模型还没有下载完成" }
            val pcmFile = File(workDir, "speech-16k.f32")
            try {
                val t0 = System.currentTimeMillis()
                progress("读取原声", 0.0)
                // Maps decoder timestamps in microseconds into the 0 to 0.2 band. For example,
                // 30,000,000 µs of a 60,000 ms video gives 0.5, which is reported as 0.1. Nothing
                // is reported when durationMs is zero or negative, which avoids dividing by zero.
                val totalSamples = PcmAudio.decodeSpeech(source, pcmFile) { timeUs ->
                    if (durationMs > 0) progress("读取原声", (timeUs / 1000.0 / durationMs).coerceIn(0.0, 1.0) * 0.2)
                }
                if (totalSamples < 0) {
                    Log.i(TAG, "no audio track")
                    return SpeechCache(emptyList())
                }
                Log.i(TAG, "audio ${totalSamples / SpeechSegmenter.SAMPLE_RATE.toDouble()}s decoded in ${System.currentTimeMillis() - t0} ms")
                // Inputs under 6400 samples return an empty cache, so the native models are never
                // created for them.
                if (totalSamples < 6400L) return SpeechCache(emptyList())

                // This resolves to the private member run below, not the standard-library scope
                // function.
                val cache = run(pcmFile, totalSamples, progress)
                Log.i(TAG, "${cache.segments.size} segments, language ${cache.language}, total ${System.currentTimeMillis() - t0} ms")
                return cache
            } finally {
                pcmFile.delete()
            }
        }
    }

    private suspend fun run(
        pcm: File,
        totalSamples: Long,
        progress: (String, Double) -> Unit,
    ): SpeechCache {
        progress("加载识别模型", 0.2)
        val t0 = System.currentTimeMillis()
        // The order of SenseVoiceModel.files matters here: entry 0 is used as the model and entry
        // 1 as the tokens.
        val senseVoice = SpeechModelStore.file(context, SenseVoiceModel.files[0]).absolutePath
        val tokens = SpeechModelStore.file(context, SenseVoiceModel.files[1]).absolutePath
        val recognizer = OfflineRecognizer(
            assetManager = null,
            config = OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = SpeechSegmenter.SAMPLE_RATE, featureDim = 80),
                modelConfig = OfflineModelConfig(
                    senseVoice = OfflineSenseVoiceModelConfig(model = senseVoice, language = "auto", useInverseTextNormalization = true),
                    tokens = tokens,
                    numThreads = 2,
                    debug = false,
                    provider = "cpu",
                ),
                decodingMethod = "greedy_search",
            ),
        )
        // The try/finally that releases both objects has not been entered yet, so a failure while
        // building the VAD must free the recognizer here before rethrowing.
        val vad = try {
            Vad(
                assetManager = context.assets,
                config = VadModelConfig(
                    sileroVadModelConfig = SileroVadModelConfig(
                        // Sherpa's Silero reads a 512-sample (32 ms) window at 16 kHz.
                        model = SenseVoiceModel.VAD_ASSET,
                        threshold = 0.5f,
                        minSilenceDuration = 0.5f,
                        minSpeechDuration = 0.25f,
                        windowSize = SpeechSegmenter.WINDOW,
                        maxSpeechDuration = 12.0f,
                    ),
                    sampleRate = SpeechSegmenter.SAMPLE_RATE,
                    numThreads = 1,
                    provider = "cpu",
                    debug = false,
                ),
            )
        } catch (t: Throwable) {
            recognizer.release()
            throw t
        }
        Log.i(TAG, "sensevoice + vad loaded in ${System.currentTimeMillis() - t0} ms")

        try {
            val result = ArrayList<RecognizedSegment>()
            // Each speech chunk gets a fresh recognizer stream. The stream is released even if
            // decoding throws, and the lambda yields the text and language pair to the segmenter.
            val segments = SpeechSegmenter(
                vad = SherpaVad(vad),
                decode = { samples ->
                    val stream = recognizer.createStream()
                    try {
                        stream.acceptWaveform(samples, SpeechSegmenter.SAMPLE_RATE)
                        recognizer.decode(stream)
                        val out = recognizer.getResult(stream)
                        out.text to out.lang
                    } finally {
                        stream.release()
                    }
                },
                emit = { segment ->
                    result += segment
                    Log.i(TAG, "segment ${"%.2f".format(segment.start)}-${"%.2f".format(segment.end)} [${segment.language}] ${segment.text}")
                },
            )

            // Stream the PCM file in window-sized blocks so memory stays bounded
            // for arbitrarily long videos.
            val window = SpeechSegmenter.WINDOW
            // All three buffers are allocated once and reused for every block. bytes holds four
            // bytes per float.
            val floats = FloatArray(window)
            val bytes = ByteArray(window * 4)
            // A little-endian float view over bytes, so each raw block can be read out as floats
            // without copying element by element.
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            var position = 0L
            var lastReported = -1.0
            BufferedInputStream(FileInputStream(pcm), 256 * 1024).use { input ->
                while (position + window <= totalSamples) {
                    // Lets coroutine cancellation stop the loop between blocks. The outer finally
                    // still releases the VAD and recognizer.
                    coroutineContext.ensureActive()
                    var read = 0
                    // A single read may return fewer bytes than asked, so this loop fills the
                    // whole block. A result of zero or less means the file ended early, and the
                    // loop fails with IllegalStateException.
                    while (read < bytes.size) {
                        val n = input.read(bytes, read, bytes.size - read)
                        if (n <= 0) error("临时音频读取中断")
                        read += n
                    }
                    // get advances the view's position, so it must be rewound before each block.
                    buffer.position(0)
                    buffer.get(floats)
                    // The array is reused, so the segmenter gets its own copy.
                    segments.accept(floats.copyOf())
                    position += window

                    val fraction = position.toDouble() / totalSamples
                    // Throttles updates to every half percentage point, about 200 in total. For
                    // example, fraction 0.5 is reported as 0.2 + 0.4 = 0.6.
                    if (fraction - lastReported >= 0.005) {
                        lastReported = fraction
                        progress("识别原声", 0.2 + fraction * 0.8)
                    }
                }
            }
            // Called once, after the last block, to drain the segmenter. It returns the language
            // for the whole file.
            val language = segments.finish()

            progress("识别原声", 1.0)
            return SpeechCache(result.toSpeech(), language)
        } finally {
            vad.release()
            recognizer.release()
        }
    }

    /** Adapts sherpa-onnx's [Vad] to [VoiceDetector]. */
    private class SherpaVad(private val vad: Vad) : VoiceDetector {
        /**
         * Each override forwards directly to the Vad call of the same meaning. front flattens the
         * detected chunk into its start offset and samples.
         */
        override fun acceptWaveform(samples: FloatArray) = vad.acceptWaveform(samples)
        override fun isEmpty(): Boolean = vad.empty()
        override fun front(): Pair<Int, FloatArray> = vad.front().let { it.start to it.samples }
        override fun pop() = vad.pop()
        override fun clear() = vad.clear()
        override fun reset() = vad.reset()
        override fun flush() = vad.flush()
        override fun isSpeechDetected(): Boolean = vad.isSpeechDetected()
    }
}
