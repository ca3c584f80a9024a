/*
 * Measures a source video, picks an export bit rate by encoding short sample clips and measuring
 * the result, and runs Media3 Transformer exports. probe reads size, rotation and duration with
 * MediaMetadataRetriever, then bit rates and frame rate with MediaExtractor. choose feeds that
 * Probe to ExportPlan for a target and a cap, and sampleBitRate builds an audio-less clipped
 * composition, exports it through run and measures it with videoBytes. Choices are kept in a
 * singleton map keyed by file identity and settings. run switches to the main thread, polls
 * progress every 500 ms while exporting, and cancels the Transformer when its coroutine is
 * cancelled.
 */
package com.callanor.android

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.callanor.core.ExportPlan
import com.callanor.core.ExportSettings
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 视频重新编码：探测源视频、编码样本检查码率，以及用 Transformer 导出。
 */
object VideoReencode {
    private const val TAG = "AVO-Reencode"

    /** 源视频参数（宽高已按旋转交换）。 */
    data class Probe(
        val width: Int,
        val height: Int,
        val frameRate: Double,
        val videoBitRate: Long,
        val durationMs: Long,
        val fileBytes: Long,
    )

    /**
     * Reads the file twice: metadata for size, rotation and duration, then the extractor for
     * per-track bit rates and frame rate. Any missing metadata value comes back as 0.
     */
    fun probe(file: File): Probe {
        val retriever = MediaMetadataRetriever()
        /**
         * The four-element list destructures through List's component functions. The retriever is
         * released even if setDataSource throws.
         */
        val (width, height, rotation, durationMs) = try {
            retriever.setDataSource(file.absolutePath)
            listOf(
                probeInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                probeInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                probeInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
                probeInt(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION)
            )
        } finally {
            retriever.release()
        }

        var videoBitRate = 0L
        var frameRate = 0.0
        val audioBitRates = mutableListOf<Long>()
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // A video track only sets the rate while videoBitRate is still 0, so a later video
            // track can fill in (and overwrite frameRate) when an earlier one had no KEY_BIT_RATE.
            for (track in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(track)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                val bitRate = if (format.containsKey(MediaFormat.KEY_BIT_RATE))
                    format.getInteger(MediaFormat.KEY_BIT_RATE).toLong() else 0L
                if (mime.startsWith("video/") && videoBitRate == 0L) {
                    videoBitRate = bitRate
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // The frame rate may be stored as an integer or a float. getInteger throws
                        // on a float entry, so the float read is the fallback.
                        frameRate = try {
                            format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
                        } catch (_: Throwable) {
                            format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
                        }
                    }
                } else if (mime.startsWith("audio/")) {
                    // Every audio track is collected, including 0 for tracks without KEY_BIT_RATE.
                    audioBitRates += bitRate
                }
            }
        } finally {
            extractor.release()
        }

        /**
         * Only 90 and 270 swap the axes. For example, 1920x1080 with rotation 90 is reported as
         * 1080 wide and 1920 high.
         */
        val rotated = rotation == 90 || rotation == 270
        val fileBytes = file.length()
        // 由 ExportPlan 结合文件大小、时长和音轨码率确定源视频码率。
        videoBitRate = ExportPlan.sourceVideoBitRate(videoBitRate, fileBytes, durationMs.toLong(), audioBitRates)

        return Probe(
            width = if (rotated) height else width,
            height = if (rotated) width else height,
            frameRate = frameRate,
            videoBitRate = videoBitRate,
            durationMs = durationMs.toLong(),
            fileBytes = fileBytes
        )
    }

    /**
     * Null or non-numeric metadata becomes 0 instead of throwing.
     */
    private fun probeInt(retriever: MediaMetadataRetriever, key: Int): Int =
        retriever.extractMetadata(key)?.toIntOrNull() ?: 0

    /** 选定的导出码率及样本检查结果。 */
    data class Choice(
        /** 实际导出用码率。 */
        val bitRate: Long,
        /** 按该码率编码样本测得的码率，样本失败时为 null。 */
        val sampledBitRate: Long?,
        /** 是否已降低码率。 */
        val lowered: Boolean,
    )

    /**
     * This map is shared by concurrent callers and is never cleared here, so entries last as long
     * as the process.
     */
    private val choices = ConcurrentHashMap<String, Choice>()

    /**
     * Length and lastModified are part of the key, so a file replaced at the same path misses the
     * cache. Both lookup and store use the raw, not normalized, settings.
     */
    private fun choiceKey(source: File, s: ExportSettings): String =
        "${source.absolutePath}|${source.length()}|${source.lastModified()}|${s.resolution}|${s.quality}"

    fun cachedChoice(source: File, settings: ExportSettings): Choice? =
        choices[choiceKey(source, settings)]

    /**
     * 选定导出码率：先按目标码率编码样本；若 ExportPlan 据此给出更低码率，
     * 则按降低后的码率再测一次样本。结果按源文件和设置缓存。
     */
    suspend fun choose(
        context: Context,
        source: File,
        probe: Probe,
        settings: ExportSettings,
        workDir: File,
    ): Choice {
        // Two concurrent calls with the same key can both miss here and both sample. The later
        // store wins.
        cachedChoice(source, settings)?.let { return it }
        val s = settings.normalized()
        val srcSize = probe.width to probe.height
        val outSize = ExportPlan.targetSize(probe.width, probe.height, s.resolution)
        val target = ExportPlan.targetBitRate(probe.videoBitRate, srcSize, outSize, probe.frameRate, s.quality)
        val cap = ExportPlan.capBitRate(probe.videoBitRate, srcSize, outSize, s.quality)
        // A null sample (no sample points or a failed encode) makes plannedBitRate null, so target
        // is used with lowered = false.
        val sampled = sampleBitRate(context, source, probe, outSize, target, workDir)
        // A null from loweredBitRate also keeps target. A non-null value triggers a second sample
        // at that rate.
        val plannedBitRate = sampled?.let { ExportPlan.loweredBitRate(target, it, cap) }
        val choice = if (plannedBitRate == null) {
            Choice(target, sampled, false)
        } else {
            // The second measurement may itself be null. The lowered rate is used either way.
            Choice(plannedBitRate, sampleBitRate(context, source, probe, outSize, plannedBitRate, workDir), true)
        }
        Log.i(TAG, "choose ${s.quality} ${outSize.first}x${outSize.second}: " +
            "target ${target / 1000}k sampled ${(sampled ?: 0L) / 1000}k " +
            "cap ${(cap ?: 0L) / 1000}k -> $choice")
        // Stored under the key built from the original settings, matching what cachedChoice looks
        // up.
        choices[choiceKey(source, settings)] = choice
        return choice
    }

    /**
     * 按给定码率只编码 [ExportPlan.samplePoints] 的视频片段，由输出视频轨大小和片段总时长计算实际码率。
     * 没有样本点或编码失败时返回 null。
     */
    suspend fun sampleBitRate(
        context: Context,
        source: File,
        probe: Probe,
        target: Pair<Int, Int>,
        bitRate: Long,
        workDir: File,
    ): Long? {
        // Each point is a (startMs, durationMs) pair. The measured rate is divided by the sum of
        // the durations.
        val points = ExportPlan.samplePoints(probe.durationMs)
        if (points.isEmpty()) return null
        workDir.mkdirs()
        // nanoTime in the name keeps concurrent samples from writing the same file.
        val out = File(workDir, "size-sample-${System.nanoTime()}.mp4")
        return try {
            // Each point becomes one clipped item. The sequence plays them back to back, so the
            // output holds only the sampled spans.
            val items = points.map { (startMs, durationMs) ->
                val media = MediaItem.Builder()
                    .setUri(Uri.fromFile(source))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs)
                            .setEndPositionMs(startMs + durationMs)
                            .build()
                    )
                    .build()
                // No audio is encoded, and effects match a real export without subtitles.
                EditedMediaItem.Builder(media)
                    .setRemoveAudio(true)
                    .setEffects(Effects(emptyList(), videoEffects(probe, target, null)))
                    .build()
            }
            val started = System.currentTimeMillis()
            val composition = Composition.Builder(EditedMediaItemSequence.Builder(items).build()).build()
            // The progress callback is a no-op.
            run(context, composition, out, bitRate) {}
            // 视频轨字节数换算为 bit/s。
            val videoBitRate = videoBytes(out) * 8 * 1000 / points.sumOf { it.second }
            Log.i(TAG, "sample ${points.size} x ${points[0].second} ms at " +
                "${bitRate / 1000}k -> ${videoBitRate / 1000}k " +
                "(${System.currentTimeMillis() - started} ms)")
            videoBitRate
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "size sample failed", e)
            null
        } finally {
            // The sample file is removed on success, failure and cancellation alike.
            out.delete()
        }
    }

    /** 统计文件第一个视频轨的样本总字节数。 */
    @Throws(IOException::class)
    fun videoBytes(file: File): Long {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // first throws NoSuchElementException when there is no video track. That is not an
            // IOException, but sampleBitRate's Exception catch still handles it.
            val track = (0 until extractor.trackCount).first { index ->
                val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                mime != null && mime.startsWith("video/")
            }
            extractor.selectTrack(track)
            // The buffer must be large enough for any single sample that readSampleData copies
            // into it.
            val buffer = ByteBuffer.allocateDirect(16 * 1024 * 1024)
            var total = 0L
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                // A negative size marks the end of the selected track, so the running total is the
                // sum of all sample sizes.
                if (size < 0) return total
                total += size
                extractor.advance()
            }
        } finally {
            extractor.release()
        }
    }

    /** 视频效果：字幕叠加层；目标尺寸与源不同时再加缩放。 */
    fun videoEffects(
        probe: Probe,
        target: Pair<Int, Int>,
        subtitles: SubtitleOverlay?,
    ): List<Effect> {
        // 没有字幕时使用空的叠加层。
        val overlay = subtitles
            ?: SubtitleOverlay(emptyList(), ExportPlan.layout(probe.width, probe.height, ExportSettings()))
        return buildList {
            // The overlay effect is added in every case, even when it is empty.
            add(OverlayEffect(listOf(overlay)))
            // Scaling is added only when the target differs from the rotation-adjusted source
            // size. LAYOUT_SCALE_TO_FIT keeps the aspect ratio inside the target box.
            if (target != (probe.width to probe.height)) {
                add(Presentation.createForWidthAndHeight(target.first, target.second, Presentation.LAYOUT_SCALE_TO_FIT))
            }
        }
    }

    /**
     * 在主线程执行 Transformer 导出并返回 [ExportResult]，每 500 ms 通过 [progress] 报告进度。
     * 协程取消时在主线程取消 Transformer。
     */
    suspend fun run(
        context: Context,
        composition: Composition,
        output: File,
        videoBitRate: Long?,
        progress: (String) -> Unit,
    ): ExportResult = withContext(Dispatchers.Main) {
        // A single holder is reused by the poller for every progress read.
        val holder = ProgressHolder()
        val encoderFactory = DefaultEncoderFactory.Builder(context)
            .setRequestedAudioEncoderSettings(
                AudioEncoderSettings.Builder().setBitrate(ExportPlan.AUDIO_BIT_RATE.toInt()).build()
            )
        val builder = Transformer.Builder(context).setAudioMimeType(MimeTypes.AUDIO_AAC)
        // 指定码率时以 H.264 可变码率编码视频。
        if (videoBitRate != null) {
            builder.setVideoMimeType(MimeTypes.VIDEO_H264)
            // The encoder settings take an Int, so larger rates are clamped. For example,
            // 3,000,000,000 becomes 2,147,483,647.
            encoderFactory.setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder()
                    .setBitrate(minOf(videoBitRate, Int.MAX_VALUE.toLong()).toInt())
                    .setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                    .build()
            )
        }
        // When videoBitRate is null, neither a video MIME type nor video encoder settings are
        // requested.
        val transformer = builder.setEncoderFactory(encoderFactory.build()).build()

        coroutineScope {
            // The poller runs on the main dispatcher alongside the export, and is stopped in the
            // finally block once the export ends.
            val poller = launch {
                while (isActive) {
                    if (transformer.getProgress(holder) ==
                        Transformer.PROGRESS_STATE_AVAILABLE) {
                        progress("导出 ${holder.progress}%")
                    }
                    delay(500)
                }
            }
            try {
                suspendCancellableCoroutine<ExportResult> { cont ->
                    val listener = object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            Log.i(TAG, "transformer done: ${exportResult.width}x${exportResult.height} " +
                                "video ${exportResult.averageVideoBitrate / 1000}k ${exportResult.videoEncoderName} " +
                                "process=${exportResult.videoConversionProcess} " +
                                "audio ${exportResult.averageAudioBitrate / 1000}k " +
                                "${exportResult.fileSizeBytes} B")
                            // The isActive checks stop a callback that arrives after cancellation
                            // or completion from resuming the continuation twice.
                            if (cont.isActive) cont.resume(exportResult)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            if (cont.isActive) cont.resumeWithException(exportException)
                        }
                    }
                    transformer.addListener(listener)
                    // The cancellation handler may run on any thread, so the cancel is posted to
                    // the main looper, where the Transformer was built and started.
                    cont.invokeOnCancellation {
                        Handler(Looper.getMainLooper()).post { transformer.cancel() }
                    }
                    // start is called only after the listener is registered, so no completion or
                    // error callback can be missed.
                    transformer.start(composition, output.absolutePath)
                }
            } finally {
                // 导出结束或失败后停止进度轮询。
                poller.cancelAndJoin()
            }
        }
    }
}
