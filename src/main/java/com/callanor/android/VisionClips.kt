/*
 * Cuts a time range out of a video into a silent, low-rate MP4 clip for later visual processing.
 * shortSide turns the source size into an even short-side length that gives a long side near
 * LONG_SIDE. cut builds a Media3 Transformer on the main thread, suspends until its listener
 * reports success or error, and then renames a temporary file to the final output. The final file
 * therefore appears only after an export finishes.
 */
package com.callanor.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 从源视频裁出一个区间，输出无音轨、只保留画面的片段：
 * 长边缩到 480、帧率降到 1fps、H.264 固定码率编码。
 */
object VisionClips {

    /**
     * The target long side in pixels; the short side is scaled so the aspect ratio is kept.
     */
    const val LONG_SIDE = 480
    /**
     * Frames per second kept by the frame-drop effect.
     */
    const val FRAME_RATE = 1f
    /**
     * Requested H.264 bitrate in bits per second.
     */
    const val BITRATE = 400_000

    /**
     * 长边 480、短边按原比例缩放并取偶数（至少 2）。
     */
    fun shortSide(width: Int, height: Int): Int {
        // Clamping to at least 1 avoids dividing by zero when a dimension is 0.
        val longSide = maxOf(width, height).coerceAtLeast(1)
        val shortSide = minOf(width, height).coerceAtLeast(1)
        // Halving, rounding, then doubling gives an even size: 1000x333 gives 333*480/1000 =
        // 159.84, then 79.92, which rounds to 80, so the result is 160.
        return maxOf(2, Math.round(shortSide.toDouble() * LONG_SIDE / longSide / 2).toInt() * 2)
    }

    /** 裁出 [startS, endS) 区间写到 [output]（失败直接抛错）。 */
    suspend fun cut(
        context: Context,
        source: File,
        startS: Double,
        endS: Double,
        width: Int,
        height: Int,
        output: File,
    ) {
        // Removes any old output first, so a failed export leaves no stale clip behind.
        output.delete()
        val outputTmp = File(output.path + ".part.mp4")
        // Clears a temporary file left over from an earlier interrupted run.
        outputTmp.delete()
        // Transformer 在主线程上创建、启动和取消
        withContext(Dispatchers.Main) {
            val transformer = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(context)
                        .setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder().setBitrate(BITRATE).build(),
                        )
                        .build(),
                )
                .build()
            // Suspends until the listener fires; the isActive checks make sure the continuation is
            // resumed only once, and not after it has been cancelled.
            suspendCancellableCoroutine<Unit> { cont ->
                transformer.addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, result: ExportResult) {
                        if (cont.isActive) cont.resume(Unit)
                    }

                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        exception: ExportException,
                    ) {
                        if (cont.isActive) {
                            cont.resumeWithException(
                                IllegalStateException("准备视频片段失败：${exception.errorCodeName}", exception),
                            )
                        }
                    }
                })
                // The cancellation handler may run on any thread, so cancel is posted to the main
                // looper to keep the Transformer on the main thread.
                cont.invokeOnCancellation {
                    Handler(Looper.getMainLooper()).post { transformer.cancel() }
                }
                // Positions are truncated to whole milliseconds, so 1.5 s becomes 1500 ms. The
                // audio effect list is empty because audio is removed. Video is scaled first and
                // then thinned to FRAME_RATE.
                transformer.start(
                    EditedMediaItem.Builder(
                        MediaItem.Builder()
                            .setUri(Uri.fromFile(source))
                            .setClippingConfiguration(
                                MediaItem.ClippingConfiguration.Builder()
                                    .setStartPositionMs((startS * 1000).toLong())
                                    .setEndPositionMs((endS * 1000).toLong())
                                    .build(),
                            )
                            .build(),
                    )
                        .setRemoveAudio(true)
                        .setEffects(
                            Effects(
                                emptyList(),
                                listOf(
                                    Presentation.createForShortSide(shortSide(width, height)),
                                    FrameDropEffect.createDefaultFrameDropEffect(FRAME_RATE),
                                ),
                            ),
                        )
                        .build(),
                    outputTmp.absolutePath,
                )
            }
        }

        // 先写到临时文件，导出成功后再改名成正式输出
        if (!outputTmp.renameTo(output)) {
            // renameTo returns false rather than throwing, so the failure is turned into an
            // exception here.
            throw IllegalStateException("准备视频片段失败：无法写入 ${output.name}")
        }
    }

}
