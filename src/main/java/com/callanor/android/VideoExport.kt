/*
 * Produces a verified MP4 for a project, either by remuxing the source video with a separate
 * soundtrack or by transcoding through a Media3 Transformer composition. run is the cached entry
 * point: it looks up a reusable artifact keyed by the source hash, checks the source's integrity,
 * renders into a partial file and commits that file. render picks remux or re-encode from the
 * normalized settings and a probe of the source, and falls back to transcoding when remuxing
 * throws or returns false. Before transcoding, the soundtrack is time-shifted by the measured
 * encoder delay. Any output whose duration is off by a second or more is rejected.
 */
package com.callanor.android

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import com.callanor.core.ExportPlan
import com.callanor.core.ExportSettings
import com.callanor.core.ProjectStore
import com.callanor.core.SubtitleCue
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class VideoExport(
    private val context: Context,
    private val store: ProjectStore
) {
    suspend fun run(id: String, progress: (String) -> Unit) {
        val project = store.read(id)
        // The key joins a fixed pipeline tag with the source hash, so a changed source file or tag
        // stops an earlier export from being reused.
        val key = "baseline-h264-aac-v1:${project.sourceSha256}"
        if (store.reusableArtifact(id, "baseline-export", key) != null) {
            progress("复用已完成的导出")
            return
        }
        val source = File(store.directory(id), project.sourceFile)
        // The whole source is hashed again before export, and a missing or altered file throws
        // IllegalArgumentException instead of exporting.
        require(source.isFile && ProjectStore.sha256(source) == project.sourceSha256) {
            "原视频完整性校验失败"
        }
        val partial = File(store.directory(id), "export.partial.mp4")
        // With no audio and no settings, render skips remuxing and transcodes the source with its
        // own audio and no effects.
        render(source, partial, project.durationMs, null, progress = progress)
        store.commitCompletedFile(id, "baseline-export", key, partial)
    }

    /**
     * Remuxes when possible, otherwise re-encodes (resized, with subtitles drawn
     * as a video effect), then checks that the output duration matches.
     */
    suspend fun render(
        source: File,
        partial: File,
        durationMs: Long,
        audio: File?,
        settings: ExportSettings? = null,
        cues: List<SubtitleCue> = emptyList(),
        progress: (String) -> Unit
    ) {
        // A leftover partial file from an interrupted attempt must be removed first, and the check
        // fails only when it exists and cannot be deleted.
        check(!partial.exists() || partial.delete()) { "无法清理上次未完成的导出" }
        val normalized = settings?.normalized()
        val probe = normalized?.let { withContext(Dispatchers.IO) { VideoReencode.probe(source) } }
        // Re-encoding is forced only when settings were given and ExportPlan says the video stream
        // cannot be copied, given whether subtitles must be drawn and the requested resolution.
        val forceReencode = normalized != null && probe != null && !ExportPlan.copiesVideo(
            normalized.subtitles && cues.isNotEmpty(), probe.width, probe.height, normalized.resolution)
        var finished = false
        // Remuxing needs a separate soundtrack and a copyable video stream, so every other case
        // goes straight to transcoding.
        if (!forceReencode && audio != null) {
            finished = withContext(Dispatchers.IO) {
                try {
                    Remux.export(source, audio, partial, durationMs, progress)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w("AVO-Export", "remux failed, falling back to transcoding", error)
                    false
                }
            }
        }
        if (!finished) {
            // A failed remux may have left a partly written output, so it is cleared before
            // transcoding.
            partial.delete()
            var shiftedAudio: File? = null
            try {
                val prepared: File? = audio?.let {
                    // The measured delay is dropped from the start of the soundtrack, and
                    // shiftWave pads the end so the audio length stays the same.
                    val delayFrames = withContext(Dispatchers.IO) { Remux.measureEncoderDelay() }
                    shiftedAudio = File(it.parentFile, "${it.nameWithoutExtension}.shifted.wav")
                    shiftWave(it, shiftedAudio, delayFrames)
                    shiftedAudio
                }
                if (!forceReencode) {
                    transcode(source, partial, prepared, progress, emptyList(), null)
                } else {
                    // When forceReencode is true, both normalized and probe are known to be
                    // non-null, so these locals give non-null values below.
                    val settings = normalized
                    val probed = probe
                    // A cached quality choice skips the sample encodes that choose would run into
                    // the size-sample file.
                    val choice = VideoReencode.cachedChoice(source, settings)
                        ?: run {
                            progress("估算画质（抽几小段试压）")
                            VideoReencode.choose(
                                context, source, probed, settings,
                                File(partial.parentFile, "size-sample"))
                        }
                    val size = ExportPlan.targetSize(
                        probed.width, probed.height, settings.resolution)
                    val overlay = if (settings.subtitles && cues.isNotEmpty()) {
                        SubtitleOverlay(cues, ExportPlan.layout(probed.width, probed.height, settings))
                    } else null
                    Log.i("AVO-Export", "reencode ${size.first}x${size.second} " +
                        "${choice.bitRate / 1000}k subtitles=${overlay != null}" +
                        " cues=${cues.size}")
                    val effects = VideoReencode.videoEffects(probed, size, overlay)
                    transcode(source, partial, prepared, progress, effects, choice.bitRate)
                }
            } finally {
                shiftedAudio?.delete()
            }
        }
        // A cancelled export ends here before any verification is done.
        currentCoroutineContext().ensureActive()
        val verifier = MediaMetadataRetriever()
        try {
            verifier.setDataSource(partial.absolutePath)
            val actual = verifier
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // A missing or unparsable duration reads as 0 and fails here. For example, with
            // durationMs 60000, an actual duration of 59200 passes (off by 800) and 58900 fails.
            check(abs(actual - durationMs) < 1000) { "导出时长不一致，未发布输出" }
        } finally {
            verifier.release()
        }
    }

    /**
     * Copies [wave] to [target] with [skipFrames] 4-byte PCM frames dropped from
     * the start of the data (clamped to the data length) and the same number of
     * zero bytes appended at the end. The 44-byte header is copied unchanged.
     */
    private fun shiftWave(wave: File, target: File, skipFrames: Int) {
        RandomAccessFile(wave, "r").use { input ->
            BufferedOutputStream(FileOutputStream(target), 64 * 1024).use { output ->
                val header = ByteArray(44)
                input.readFully(header)
                output.write(header)
                // Skipped bytes are clamped to the data length. For example, 1024 frames is 4096
                // bytes, but only 3000 bytes are skipped when the data after the header is 3000
                // bytes long.
                val skipBytes = minOf(skipFrames * PcmAudio.FRAME_BYTES.toLong(), input.length() - 44)
                input.seek(44 + skipBytes)
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                // As many zero bytes are appended as were skipped, so the target ends up the same
                // length as the source wave.
                output.write(ByteArray(minOf(skipBytes, wave.length() - 44).toInt()))
            }
        }
    }

    private suspend fun transcode(
        source: File,
        partial: File,
        audio: File?,
        progress: (String) -> Unit,
        effects: List<Effect>,
        videoBitRate: Long?
    ) {
        // The source's own audio is dropped only when a separate soundtrack replaces it.
        val silent = audio != null
        // The video effects go in the video slot and no audio processors are given; the source's
        // audio track is kept only when there is no replacement soundtrack.
        val video = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(source)))
            .setRemoveAudio(silent).setEffects(Effects(emptyList(), effects)).build()
        val sequences = mutableListOf(EditedMediaItemSequence.Builder(video).build())
        if (audio != null) {
            // The soundtrack becomes a second, audio-only sequence that the composition plays
            // alongside the video.
            sequences += EditedMediaItemSequence.Builder(
                EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(audio)))
                    .setRemoveVideo(true).build()
            ).build()
        }
        val composition = Composition.Builder(sequences).build()
        VideoReencode.run(context, composition, partial, videoBitRate, progress)
    }

}
