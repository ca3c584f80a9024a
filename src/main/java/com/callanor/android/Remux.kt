/*
 * Builds an mp4 from a source video's first video track plus a 16-bit stereo 48 kHz WAV, which is
 * AAC-encoded on the fly. export first calls measureEncoderDelay, which sends a short synthetic
 * burst through an encoder and decoder set up like the export encoder to find how many samples the
 * AAC path shifts audio, then skips that many frames at the start of the wave. Inside export,
 * pumpEncoder feeds PCM and queues encoded access units; the muxer is started only once the
 * encoder reports its output format, and after that the main loop writes video and audio samples
 * in timestamp order until both run out. The codecs, extractor, muxer and wave file are released
 * in finally blocks.
 */
package com.callanor.android

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Muxes the original video track with our synthesized audio into an mp4.
 *
 * Video is copied untouched. Audio is our own AAC-LC encode (48kHz stereo
 * 192kbps), which guarantees a consistent codec / profile / sample-rate /
 * channel count for the muxer. The encoder's measured priming delay is
 * skipped from the start of the wave before encoding.
 */
object Remux {

    private const val TAG = "AVO-Remux"
    private const val RATE = 48_000
    private const val BIT_RATE = 192_000

    /**
     * Used by both the measurement and the export, so the measured delay comes from the same
     * encoder settings; the 16 KiB input size equals the pcm scratch array export reads into.
     */
    private fun audioFormat() = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 2
    ).apply {
        setInteger(
            MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
    }

    // ── encoder-delay measurement ───────────────────────────────────────────
    //
    // A known probe — a Hann-windowed 2kHz burst after a stretch of silence —
    // is encoded with our encoder (same config as export), decoded again, and
    // each candidate lag is scored by how well the decoded signal at that lag
    // correlates with the probe. The best-scoring lag is the delay in samples.

    fun measureEncoderDelay(): Int {
        // Half a second of stereo silence, 24,000 frames, with the probe placed a quarter second
        // in at frame 12,000; samples are interleaved, so frame i occupies indices 2i and 2i+1.
        val totalFrames = RATE / 2
        val pcm = ShortArray(totalFrames * 2)
        // 240 frames is 5 ms at 48 kHz.
        val probeFrames = 240
        val probeStart = RATE / 4
        val win = DoubleArray(probeFrames)
        for (i in 0 until probeFrames) {
            // The Hann weight rises from 0 at i=0 to 1 mid-window and back to 0 at i=239, so the
            // burst has no hard edges; win keeps the unquantized values for the correlation below.
            val hann = 0.5 - cos(i * (2.0 * Math.PI) / (probeFrames - 1)) * 0.5
            val s = sin(2.0 * Math.PI * 2000.0 * i / RATE) * 0.5 * hann
            win[i] = s
            // Amplitude 0.5 of full scale, so peaks reach about 16,383, and both channels get the
            // same value.
            val v = (s * 32767).toInt().toShort()
            pcm[(probeStart + i) * 2] = v; pcm[(probeStart + i) * 2 + 1] = v
        }

        val encoded = ArrayList<Pair<ByteArray, Long>>()
        var encFmt: MediaFormat? = null
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            enc.configure(audioFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            val info = MediaCodec.BufferInfo()
            var fed = 0; var inputDone = false
            while (true) {
                if (!inputDone) {
                    // Waits up to 10 ms; a negative index only means no buffer yet, and the loop
                    // tries again.
                    val ii = enc.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = enc.getInputBuffer(ii)!!.order(ByteOrder.LITTLE_ENDIAN)
                        buf.clear()
                        // Once fed reaches totalFrames this is 0 and that buffer carries end of
                        // stream instead. Timestamps are frame counts in µs, e.g. fed 1,024 gives
                        // 21,333.
                        val frames = minOf(buf.remaining() / PcmAudio.FRAME_BYTES, totalFrames - fed)
                        if (frames <= 0) {
                            enc.queueInputBuffer(ii, 0, 0, fed * 1_000_000L / RATE,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            for (i in 0 until frames * 2) buf.putShort(pcm[fed * 2 + i])
                            enc.queueInputBuffer(ii, 0, frames * PcmAudio.FRAME_BYTES, fed * 1_000_000L / RATE, 0)
                            fed += frames
                        }
                    }
                }
                // The format change is kept for the decoder; other negative codes such as
                // try-again match neither branch and the loop continues.
                when (val oi = enc.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> encFmt = enc.outputFormat
                    in 0..Int.MAX_VALUE -> {
                        // Codec-config buffers are not stored; the decoder is set up from encFmt
                        // instead.
                        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            val au = ByteArray(info.size)
                            enc.getOutputBuffer(oi)!!.apply {
                                position(info.offset); get(au)
                            }
                            // Copied out because the output buffer goes back to the codec right
                            // after.
                            encoded.add(au to info.presentationTimeUs)
                        }
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        enc.releaseOutputBuffer(oi, false)
                        if (eos) break
                    }
                }
            }
        } finally { runCatching { enc.stop() }; enc.release() }

        val mono = ArrayList<Double>(totalFrames + 8192)
        val dec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            // requireNotNull throws if the encoder finished without reporting a format.
            dec.configure(requireNotNull(encFmt), null, null, 0)
            dec.start()
            val info = MediaCodec.BufferInfo()
            var idx = 0; var inputDone = false
            while (true) {
                if (!inputDone) {
                    val ii = dec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        // After the last stored access unit, an empty end-of-stream buffer lets
                        // the decoder flush its remaining output.
                        if (idx >= encoded.size) {
                            dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            val (au, pts) = encoded[idx++]
                            dec.getInputBuffer(ii)!!.apply { clear(); put(au) }
                            dec.queueInputBuffer(ii, 0, au.size, pts, 0)
                        }
                    }
                }
                when (val oi = dec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {}
                    in 0..Int.MAX_VALUE -> {
                        val buf = dec.getOutputBuffer(oi)!!.order(ByteOrder.LITTLE_ENDIAN)
                        buf.position(info.offset); buf.limit(info.offset + info.size)
                        val channels = dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // Each frame is downmixed by averaging its channels and scaled to about
                        // -1..1, so a mono index equals a decoded frame index, which the search
                        // below compares against probeStart.
                        while (buf.remaining() >= channels * 2) {
                            var s = 0.0
                            for (c in 0 until channels) s += buf.short
                            mono.add(s / channels / 32767.0)
                        }
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        dec.releaseOutputBuffer(oi, false)
                        if (eos) break
                    }
                }
            }
        } finally { runCatching { dec.stop() }; dec.release() }

        // Slide the probe over the decoded signal; lags past the decoded end
        // contribute nothing.
        var bestScore = -1.0
        var bestD = 0
        // Lags up to 6,000 samples (125 ms) are tried. Because bestScore starts at -1, a silent
        // decode gives every lag a score of 0, the first lag wins and bestD stays 0.
        for (d in 0..6000) {
            var dot = 0.0
            for (k in 0 until probeFrames) {
                val at = probeStart + d + k
                if (at < mono.size) dot += mono[at] * win[k]
            }
            // Strict comparison, so on a tie the smaller lag is kept.
            if (dot > bestScore) { bestScore = dot; bestD = d }
        }
        Log.i(TAG, "encoder delay $bestD samples (decoded ${mono.size} frames)")
        return bestD
    }

    /**
     * Copies the first video track of [source] and encodes the 16-bit stereo
     * 48kHz [wave] as AAC into [target], interleaving both by timestamp.
     * Returns false when [source] has no muxable video track.
     */
    @Throws(IOException::class)
    suspend fun export(
        source: File, wave: File, target: File, durationMs: Long,
        progress: (String) -> Unit
    ): Boolean {
        // A full probe encode and decode runs on every export, before any file is opened.
        val delay = measureEncoderDelay()
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        var muxerStarted = false
        var wav: RandomAccessFile? = null
        try {
            extractor.setDataSource(source.absolutePath)
            // Only the first track whose MIME starts with video/ is used; without one the function
            // returns false and finally releases the codec and extractor.
            val videoTrack = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: return false
            extractor.selectTrack(videoTrack)
            val videoFormat = extractor.getTrackFormat(videoTrack)

            val retriever = MediaMetadataRetriever()
            // Missing or non-numeric rotation metadata counts as 0.
            val rotation = try {
                retriever.setDataSource(source.absolutePath)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
            } finally {
                retriever.release()
            }

            target.delete()
            val mux = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            // Only the three quarter turns are passed on; 0 or any other value leaves the muxer's
            // default orientation.
            if (rotation in listOf(90, 180, 270)) mux.setOrientationHint(rotation)

            // A format the mp4 muxer rejects is reported as false rather than thrown.
            val videoOut = try {
                mux.addTrack(videoFormat)
            } catch (e: Exception) {
                Log.w(TAG, "video track not muxable: ${videoFormat.getString(MediaFormat.KEY_MIME)}", e)
                return false
            }

            enc.configure(audioFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()

            val raf = RandomAccessFile(wave, "r").also { wav = it }
            // 44-byte WAV header, 4 bytes per stereo 16-bit frame.
            val totalFrames = (wave.length() - 44) / PcmAudio.FRAME_BYTES
            // Skips the measured encoder delay so the first encoded audio lines up with time zero,
            // e.g. a delay of 2,048 seeks to byte 44 + 2,048 × 4 = 8,236. The min keeps the seek
            // inside the data when the wave is shorter than the delay.
            raf.seek(44 + minOf(delay.toLong(), totalFrames) * PcmAudio.FRAME_BYTES)

            var framesFed = 0L
            var inputDone = false
            var audioTrack = -1
            val pending = ArrayDeque<Pair<ByteArray, MediaCodec.BufferInfo>>()
            var audioDone = false
            // Uses the extractor's stated maximum sample size raised to at least 1 MiB, so 500,000
            // becomes 1,048,576; without the key, 8 MiB is used.
            val sampleBufSize = videoFormat
                .takeIf { it.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) }
                ?.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)?.coerceAtLeast(1 shl 20)
                ?: (8 shl 20)
            val sampleBuf = ByteBuffer.allocateDirect(sampleBufSize)
            val info = MediaCodec.BufferInfo()
            // 16 KiB holds 4,096 frames at 4 bytes each, the most read per chunk.
            val pcm = ByteArray(16 * 1024)

            // Feeds one chunk of the wave into the encoder and queues one
            // encoded access unit; the audio track is added and the muxer
            // started on the encoder's format change.
            fun pumpEncoder() {
                if (!inputDone) {
                    // Timeout 0 makes this non-blocking, so both loops below keep polling instead
                    // of stalling on input.
                    val ii = enc.dequeueInputBuffer(0)
                    if (ii >= 0) {
                        val buf = enc.getInputBuffer(ii)!!
                        buf.clear()
                        // A chunk is limited by the codec buffer, the frames still owed, and the
                        // pcm array.
                        val frames = minOf(
                            (buf.remaining() / PcmAudio.FRAME_BYTES).toLong(),
                            minOf(totalFrames - framesFed, (pcm.size / PcmAudio.FRAME_BYTES).toLong())
                        ).toInt()
                        if (frames <= 0) {
                            enc.queueInputBuffer(ii, 0, 0, framesFed * 1_000_000 / RATE,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            val bytes = frames * PcmAudio.FRAME_BYTES
                            // read returns -1 at the end of file, coerced to 0; the shortfall is
                            // filled with silence so the queued size always matches frames.
                            val got = raf.read(pcm, 0, bytes).coerceAtLeast(0)
                            if (got < bytes) pcm.fill(0, got, bytes)
                            buf.put(pcm, 0, bytes)
                            // After 4,096 frames the next timestamp is 4,096 × 1,000,000 / 48,000
                            // = 85,333 µs.
                            enc.queueInputBuffer(ii, 0, bytes, framesFed * 1_000_000 / RATE, 0)
                            framesFed += frames
                        }
                    }
                }
                val oi = enc.dequeueOutputBuffer(info, 5_000)
                // Every track must be added before mux.start() and samples may only be written
                // after it; returning here leaves output handling to the next call.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioTrack = mux.addTrack(enc.outputFormat)
                    mux.start()
                    muxerStarted = true
                    return
                }
                if (oi >= 0) {
                    if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        val au = ByteArray(info.size)
                        enc.getOutputBuffer(oi)!!.apply {
                            position(info.offset); get(au)
                        }
                        // Offset is 0 because au holds only this unit; the flags, including end of
                        // stream, are carried over.
                        val auInfo = MediaCodec.BufferInfo().apply {
                            set(0, info.size, info.presentationTimeUs, info.flags)
                        }
                        pending.addLast(au to auInfo)
                    }
                    // audioDone is set even when the end-of-stream buffer is empty, while pending
                    // may still hold units to write.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) audioDone = true
                    enc.releaseOutputBuffer(oi, false)
                }
            }

            // Pumps until the audio format arrives; units encoded before then wait in pending.
            // ensureActive throws on cancellation, and finally does the cleanup.
            while (!muxerStarted) {
                currentCoroutineContext().ensureActive()
                pumpEncoder()
            }

            var lastPct = -1
            var videoDone = false
            while (!(videoDone && audioDone && pending.isEmpty())) {
                currentCoroutineContext().ensureActive()
                // Makes sure the next audio timestamp is known before choosing; once audioDone and
                // pending are both empty, audioPts becomes Long.MAX_VALUE and video drains alone.
                if (pending.isEmpty() && !audioDone) {
                    pumpEncoder()
                    continue
                }
                val videoPts = if (videoDone) Long.MAX_VALUE else extractor.sampleTime
                val audioPts = pending.firstOrNull()?.second?.presentationTimeUs ?: Long.MAX_VALUE
                // The lower timestamp is written first and a tie goes to video; video at 33,366 µs
                // against audio at 21,333 µs writes the audio unit first.
                if (!videoDone && videoPts <= audioPts) {
                    sampleBuf.clear()
                    // A negative count marks the end of the video track.
                    val n = extractor.readSampleData(sampleBuf, 0)
                    if (n < 0) {
                        videoDone = true
                        continue
                    }
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    val pts = extractor.sampleTime
                    val sampleInfo = MediaCodec.BufferInfo().apply {
                        set(0, n, extractor.sampleTime, flags)
                    }
                    mux.writeSampleData(videoOut, sampleBuf, sampleInfo)
                    extractor.advance()
                    // A timestamp in µs divided by 10 and by the duration in ms gives a
                    // percentage: 5,000,000 µs of a 10,000 ms clip gives 500,000 / 10,000 = 50.
                    // maxOf avoids division by zero, coerceIn clamps, and progress is sent only
                    // when the number changes.
                    val pct = (pts / 10 / maxOf(1L, durationMs)).toInt().coerceIn(0, 100)
                    if (pct != lastPct) {
                        progress("导出 $pct%")
                        lastPct = pct
                    }
                    continue
                }
                if (pending.isNotEmpty()) {
                    val (au, auInfo) = pending.removeFirst()
                    mux.writeSampleData(audioTrack, ByteBuffer.wrap(au), auInfo)
                }
            }

            raf.close()
            mux.stop()
            // Cleared so finally does not stop the muxer a second time.
            muxerStarted = false
            Log.i(TAG, "remuxed ${target.length()} bytes, delay compensation $delay samples")
            return true
        } finally {
            // Wrapped because an early return can reach here before the encoder was configured or
            // started.
            runCatching { enc.stop() }
            enc.release()
            if (muxerStarted) runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            // Also closes the wave when a cancel or a codec error left the loop early.
            runCatching { wav?.close() }
            extractor.release()
        }
    }
}
