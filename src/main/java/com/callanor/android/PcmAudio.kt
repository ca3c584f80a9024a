package com.callanor.android

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import com.callanor.core.NarrationLine
import com.callanor.core.SincResampler
import com.callanor.core.Timeline
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.ensureActive

internal object PcmAudio {
    const val RATE = 48_000
    const val SPEECH_RATE = 16_000
    const val FRAME_BYTES = 4

    data class Segment(
        val line: NarrationLine,
        val pcm: File,
        val offsetFrames: Long,
        val frames: Long,
        val gain: Double,
        val tempo: Double = 1.0,
    ) {
        /**
         * Example: startMs 1500 gives frame 72,000. durationMs truncates toward zero.
         */
        val startFrame: Long get() = line.startMs * RATE / 1000
        val endFrame: Long get() = startFrame + frames
        val durationMs: Long get() = frames * 1000 / RATE
    }

    /**
     * Returns stereo 16-bit frames (4 bytes each). A source without audio yields an empty file and
     * 0, unlike decodeSpeech, which returns -1.
     */
    suspend fun decode(source: File, target: File): Long {
        if (!decodeTrack(source, { Sink(target) })) {
            // 没有音轨时写出一个空 PCM，返回 0 帧。
            target.writeBytes(ByteArray(0))
            return 0L
        }
        return target.length() / FRAME_BYTES
    }

    /**
     * 解码成 16kHz 单声道 f32 PCM，不经 Short 量化。源无音轨则返回 -1。
     */
    suspend fun decodeSpeech(
        source: File,
        target: File,
        progress: (Long) -> Unit = {},
    ): Long {
        if (!decodeTrack(source, { SpeechSink(target) }, progress)) return -1L
        // Each mono f32 sample is 4 bytes, so this counts samples.
        return target.length() / FRAME_BYTES
    }

    /**
     * demux + decode + 过 sink——decode 与 decodeSpeech 共用的骨架，差别只在 sink：
     * decode 输出 48kHz 立体声 Short PCM，decodeSpeech 输出 16kHz 单声道浮点 PCM。
     * 源里没有音轨时返回 false。
     */
    private suspend fun decodeTrack(
        source: File,
        newSink: () -> PcmSink,
        progress: (Long) -> Unit = {},
    ): Boolean {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(source.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return false
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val mime = requireNotNull(format.getString(MediaFormat.KEY_MIME))
            // The sink opens its file only after an audio track is found, so a track-less source
            // leaves target untouched here.
            newSink().use { sink ->
                sink.configure(format)
                if (mime == "audio/raw") {
                    val buffer = ByteBuffer.allocate(1 shl 20)
                    while (true) {
                        coroutineContext.ensureActive()
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        buffer.position(0)
                        buffer.limit(size)
                        sink.write(buffer, extractor.sampleTime)
                        progress(extractor.sampleTime)
                        extractor.advance()
                    }
                    return@use
                }
                // Requests 16-bit output. The decoder may still emit float, so the sink re-reads
                // the encoding on INFO_OUTPUT_FORMAT_CHANGED.
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                val active = MediaCodec.createDecoderByType(mime).also { codec = it }
                active.configure(format, null, null, 0)
                active.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                // 看门狗从最近一次有输出时开始计时。
                var lastProgressAt = SystemClock.elapsedRealtime()
                while (!outputDone) {
                    coroutineContext.ensureActive()
                    if (!inputDone) {
                        val index = active.dequeueInputBuffer(10_000)
                        if (index >= 0) {
                            val bufferIn = requireNotNull(active.getInputBuffer(index))
                            bufferIn.clear()
                            val size = extractor.readSampleData(bufferIn, 0)
                            if (size < 0) {
                                // End of stream is signalled with an empty buffer. The output loop
                                // then runs until the decoder echoes the flag.
                                active.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                // Negative sample times are clamped to 0 so the sinks never see a
                                // negative timestamp.
                                active.queueInputBuffer(index, 0, size, max(0L, extractor.sampleTime), 0)
                                extractor.advance()
                            }
                        }
                    }
                    when (val index = active.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> sink.configure(active.outputFormat)
                        in Int.MIN_VALUE..-1 -> Unit
                        else -> {
                            try {
                                // Codec-config buffers carry no audio and must not reach the sink.
                                if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    val bufferOut = requireNotNull(active.getOutputBuffer(index))
                                    bufferOut.position(info.offset)
                                    bufferOut.limit(info.offset + info.size)
                                    sink.write(bufferOut, info.presentationTimeUs)
                                    progress(info.presentationTimeUs)
                                    lastProgressAt = SystemClock.elapsedRealtime()
                                }
                            } finally {
                                // Released in finally so the buffer goes back to the codec even if
                                // the sink throws.
                                active.releaseOutputBuffer(index, false)
                            }
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                        }
                    }
                    // 长时间无输出就放弃，避免解码器挂死时一直等待。
                    if (SystemClock.elapsedRealtime() - lastProgressAt >= 60_000) {
                        error("音频解码长时间无输出")
                    }
                }
            }
            true
        } finally {
            // stop() can throw on a codec that never started or is in an error state. It is
            // wrapped so release() still runs.
            runCatching { codec?.stop() }
            codec?.release()
            extractor.release()
        }
    }

    private interface PcmSink : Closeable {
        fun configure(format: MediaFormat)
        fun write(input: ByteBuffer, presentationTimeUs: Long)
    }

    private class Sink(private val target: File) : PcmSink {
        private val output: FileOutputStream = target.outputStream()
        private val buffer = ByteBuffer.allocate(1 shl 14).order(ByteOrder.LITTLE_ENDIAN)
        // 默认值，configure() 会按实际格式覆写。
        private var channels = 1
        private var rate = RATE
        private var encoding = AudioFormat.ENCODING_PCM_16BIT
        private var written = 0L
        private var started = false

        // 把源采样率线性插值到 48kHz 时的状态。
        private var next = 0.0
        private var frame = 0L
        private var previousL = 0.0
        private var previousR = 0.0

        override fun configure(format: MediaFormat) {
            val trackRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val trackChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            require(trackChannels in 1..8) { "无法处理这个音轨的声道数" }
            // 写入开始后格式再变化就当作错误抛出。
            require(!started || (trackRate == rate && trackChannels == channels)) {
                "不支持中途变化的音频格式"
            }
            rate = trackRate
            channels = trackChannels
            // 须记下编码——否则 float 输出会按 16 位读出两倍样本。
            encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                format.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
                AudioFormat.ENCODING_PCM_16BIT
            }
            require(encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                "不支持此 PCM 编码"
            }
        }

        override fun write(input: ByteBuffer, presentationTimeUs: Long) {
            started = true
            val sourceFrame = presentationTimeUs.coerceAtLeast(0) * RATE / 1_000_000
            // 时间戳比已写位置超前 20ms 以上：补静音并重置插值状态。
            if (sourceFrame - written > 960L) {
                var gap = sourceFrame - written
                while (gap > 0) {
                    put(0.0, 0.0)
                    gap -= 1
                }
                frame = 0
                next = 0.0
                previousL = 0.0
                previousR = 0.0
            }
            input.order(ByteOrder.LITTLE_ENDIAN)
            val bytesPerSample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
            val frameSize = channels * bytesPerSample
            while (input.remaining() >= frameSize) {
                val left = readSample(input, bytesPerSample)
                val right = if (channels >= 2) readSample(input, bytesPerSample) else left
                // Channels beyond two are read and dropped to keep frame alignment.
                repeat(max(0, channels - 2)) { readSample(input, bytesPerSample) }
                while (next <= frame) {
                    // Linear interpolation between the previous and current source frame: next is
                    // the source position of the next output frame, so the fraction is next minus
                    // (frame - 1). On the very first source frame there is no previous frame, so
                    // the sample is copied unblended.
                    val fraction = if (frame == 0L) 1.0 else (next - (frame - 1)).coerceIn(0.0, 1.0)
                    put(
                        previousL + (left - previousL) * fraction,
                        previousR + (right - previousR) * fraction,
                    )
                    // Step in source frames per output frame. For example, 44100 / 48000 =
                    // 0.91875, so each 44.1 kHz input frame yields about 1.088 output frames.
                    next += rate.toDouble() / RATE
                }
                previousL = left
                previousR = right
                frame += 1
            }
        }

        private fun readSample(input: ByteBuffer, bytes: Int): Double = when (bytes) {
            // float 样本先夹到 [-1, 1]，再换算到 16 位刻度。
            4 -> input.float.toDouble().coerceIn(-1.0, 1.0) * Short.MAX_VALUE
            else -> input.short.toDouble()
        }

        private fun put(l: Double, r: Double) {
            // Clamped before narrowing so overshoot saturates instead of wrapping.
            buffer.putShort(l.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            buffer.putShort(r.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            written += 1
            // The buffer size is a multiple of 4, so this flushes exactly when the buffer is full.
            if (buffer.remaining() < FRAME_BYTES) flush()
        }

        private fun flush() {
            // Requires room for the pending bytes plus 16 MiB before writing.
            check(target.parentFile!!.usableSpace > buffer.position() + (16L shl 20)) { "临时存储空间不足，已完成配音仍保留" }
            output.write(buffer.array(), 0, buffer.position())
            buffer.clear()
        }

        override fun close() {
            try {
                flush()
                // 混音会读这个文件：关闭前确保数据落盘。
                output.fd.sync()
            } finally {
                output.close()
            }
        }
    }

    /**
     * 识别用 PCM：降混为单声道、重采样到 16kHz 的 f32。
     */
    private class SpeechSink(private val target: File) : PcmSink {
        private val output: FileOutputStream = target.outputStream()
        // 攒满一块再写出，减少写调用。
        private val bytes = ByteBuffer.allocate(1 shl 16).order(ByteOrder.LITTLE_ENDIAN)
        // 默认值，configure() 会按实际格式覆写。
        private var channels = 1
        private var rate = SPEECH_RATE
        private var encoding = AudioFormat.ENCODING_PCM_16BIT
        private var written = 0L
        private var started = false

        private var resampler = SincResampler(rate, SPEECH_RATE) { put(it) }

        override fun configure(format: MediaFormat) {
            val trackRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val trackChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            require(trackChannels in 1..8) { "无法处理这个音轨的声道数" }
            // 写入开始后格式再变化就当作错误抛出。
            require(!started || (trackRate == rate && trackChannels == channels)) {
                "不支持中途变化的音频格式"
            }
            rate = trackRate
            channels = trackChannels
            encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                format.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else {
                AudioFormat.ENCODING_PCM_16BIT
            }
            require(encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                "不支持此 PCM 编码"
            }
            // 尚未写入数据时按新的源采样率重建重采样器。
            if (!started) {
                // Once data has been written, the rate cannot change, because the require above
                // rejects it. So only the pre-write resampler needs rebuilding.
                resampler = SincResampler(rate, SPEECH_RATE) { put(it) }
            }
        }

        override fun write(input: ByteBuffer, presentationTimeUs: Long) {
            started = true
            val sourceFrame = presentationTimeUs.coerceAtLeast(0) * SPEECH_RATE / 1_000_000
            // 重采样器里尚未输出的样本也算作已写位置；超前 20ms 以上才补静音。
            if (sourceFrame - (written + resampler.pending) > 320L) {
                // Emitted before padding so the tail of the previous run lands ahead of the
                // silence. gap is then measured against the updated written.
                resampler.finish()
                var gap = sourceFrame - written
                while (gap > 0) {
                    put(0.0)
                    gap -= 1
                }
                resampler = SincResampler(rate, SPEECH_RATE) { put(it) }
            }
            input.order(ByteOrder.LITTLE_ENDIAN)
            val bytesPerSample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
            val frameSize = channels * bytesPerSample
            while (input.remaining() >= frameSize) {
                var mono = readSample(input, bytesPerSample)
                // Equal-power downmix: two channels at 0.5 give 0.707.
                if (channels >= 2) mono = (mono + readSample(input, bytesPerSample)) * DOWNMIX
                repeat(max(0, channels - 2)) { readSample(input, bytesPerSample) }
                resampler.push(mono)
            }
        }

        private fun readSample(input: ByteBuffer, bytes: Int): Double = when (bytes) {
            4 -> input.float.toDouble().coerceIn(-1.0, 1.0)
            else -> input.short / 32768.0
        }

        private fun put(mono: Double) {
            bytes.putFloat(mono.toFloat())
            if (!bytes.hasRemaining()) {
                output.write(bytes.array(), 0, bytes.position())
                bytes.clear()
            }
            written += 1
            // 每写满 60 秒的样本复核一次剩余空间。
            if (written % (60 * SPEECH_RATE) == 0L) {
                val free = target.parentFile!!.usableSpace
                check(free > (16L shl 20)) { "临时存储空间不足" }
            }
        }

        override fun close() {
            try {
                // finish 会输出重采样器里剩余的样本——先进 bytes，再落盘。
                resampler.finish()
                output.write(bytes.array(), 0, bytes.position())
            } finally {
                output.close()
            }
        }

        companion object {
            const val DOWNMIX = 0.70710678  // −3dB
        }
    }

    suspend fun inspect(line: NarrationLine, pcm: File): Segment {
        val chunk = ByteArray(1 shl 14)
        var first = Long.MAX_VALUE
        var last = -1L
        var sum = 0.0
        var voicedSamples = 0L
        var frame = 0L
        pcm.inputStream().use { input ->
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(chunk)
                if (count < 0) break
                val shorts = ByteBuffer.wrap(chunk, 0, count).order(ByteOrder.LITTLE_ENDIAN)
                while (shorts.remaining() >= FRAME_BYTES) {
                    val l = shorts.short
                    val r = shorts.short
                    // A frame counts as voiced when either channel exceeds SILENCE.
                    if (max(abs(l.toInt()), abs(r.toInt())) > SILENCE) {
                        first = min(first, frame)
                        sum += l.toDouble() * l + r.toDouble() * r
                        voicedSamples += 2
                        last = frame
                    }
                    frame += 1
                }
            }
        }
        require(last >= 0) { "配音没有检测到有效声音，请检查服务结果" }
        // 头部保留 30ms，避免切掉起始的辅音。
        val startFrame = max(0L, first - KEEP_HEAD_MS * RATE / 1000)
        // 尾部保留 80ms 的句末气息。
        val durationFrames = min(frame, last + 1 + KEEP_TAIL_MS * RATE / 1000) - startFrame
        // 把有声部分的 RMS 拉向 TARGET_RMS，增益限制在 0.5–3 倍。
        val gain = (TARGET_RMS * 32767 / sqrt(sum / voicedSamples)).coerceIn(0.5, 3.0)
        return Segment(
            line = line,
            pcm = pcm,
            offsetFrames = startFrame,
            frames = durationFrames,
            gain = gain,
        )
    }

    suspend fun stretch(segment: Segment, tempo: Double, target: File): Segment {
        // Only speed-ups are applied; tempo at or below 1.001 leaves the segment as it is.
        if (tempo <= 1.001) return segment
        val sonic = SonicAudioProcessor().apply {
            // 只改变速度，音高不变。
            setSpeed(tempo.toFloat())
            setPitch(1f)
            configure(AudioProcessor.AudioFormat(RATE, 2, C.ENCODING_PCM_16BIT))
            // flush makes the new configuration take effect before input is queued.
            flush(AudioProcessor.StreamMetadata.DEFAULT)
        }
        var outputFrames = 0L
        BufferedOutputStream(target.outputStream(), 1 shl 16).use { output ->
            RandomAccessFile(segment.pcm, "r").use { input ->
                input.seek(segment.offsetFrames * FRAME_BYTES)
                var remaining = segment.frames * FRAME_BYTES
                val chunk = ByteArray(1 shl 14)
                while (remaining > 0) {
                    coroutineContext.ensureActive()
                    val count = input.read(chunk, 0, minOf(chunk.size.toLong(), remaining).toInt())
                    if (count <= 0) break
                    remaining -= count
                    val buffer = ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder())
                    buffer.put(chunk, 0, count).flip()
                    // queueInput may consume only part of the buffer. Draining between calls frees
                    // room so the loop makes progress.
                    while (buffer.hasRemaining()) {
                        sonic.queueInput(buffer)
                        outputFrames += drain(sonic, output)
                    }
                }
            }
            sonic.queueEndOfStream()
            // Drains until the processor has emitted everything queued before end of stream.
            while (!sonic.isEnded) outputFrames += drain(sonic, output)
            output.flush()
        }
        sonic.reset()
        require(outputFrames > 0) { "配音加速失败" }
        // line is unchanged, so startFrame stays put while frames shrinks. For example, 96,000
        // frames at tempo 1.5 become about 64,000.
        return segment.copy(pcm = target, offsetFrames = 0L, frames = outputFrames, tempo = tempo)
    }

    private fun drain(sonic: SonicAudioProcessor, output: BufferedOutputStream): Long {
        var frames = 0L
        while (true) {
            val buffer = sonic.output
            if (!buffer.hasRemaining()) break
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            output.write(bytes)
            // Frames are 4 bytes of stereo 16-bit audio.
            frames += bytes.size / FRAME_BYTES
        }
        return frames
    }

    /** 把原声（按配音窗口调整增益）与配音段混成 48kHz 立体声 16 位 WAV；配音段按起点排序后只向前扫描。 */
    suspend fun mix(
        original: File,
        segments: List<Segment>,
        durationMs: Long,
        wave: File,
        progress: (String) -> Unit,
    ) {
        val totalFrames = durationMs * RATE / 1_000
        val dataBytes = totalFrames * FRAME_BYTES
        // The RIFF size field 36 + dataBytes must stay below 2^32. toInt() keeps the low 32 bits,
        // which read back as the unsigned size. Example: 60 s gives 2,880,000 frames and
        // 11,520,000 bytes.
        require(dataBytes < 4_294_967_236L) { "临时音轨超过 WAV 格式上限，请分段制作" }
        val active = segments.sortedBy { it.startFrame }
        val windows = active.map { it.line.startMs to it.line.startMs + it.durationMs }
        // 限幅器增益以 80ms 时间常数回升。
        val smoothingArg = -1.0 / (RATE * 80.0 / 1000)
        // Per-frame release coefficient, 1 - exp(-1/3840) ≈ 0.00026 at 48 kHz.
        val limiterAlpha = 1.0 - Math.exp(smoothingArg)
        FileOutputStream(wave).use { stream ->
            val output = BufferedOutputStream(stream, 1 shl 16)
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // PCM format 1, 2 channels, 48 kHz, 192,000 bytes/s, block align 4, 16 bits.
            header.put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt())
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
                .putShort(2).putInt(RATE).putInt(RATE * 2 * 2)
                .putShort((2 * 2).toShort()).putShort(16)
                .put("data".toByteArray()).putInt(dataBytes.toInt())
            output.write(header.array())
            RandomAccessFile(original, "r").use { source ->
                val block = 1 shl 12
                val raw = ByteArray(block * FRAME_BYTES)
                val speech = ByteArray(block * FRAME_BYTES)
                val buffer = DoubleArray(block * 2)
                var percent = -1
                var gain = 1.0
                var frame = 0L
                var from = 0
                while (frame < totalFrames) {
                    coroutineContext.ensureActive()
                    // Checked once per 4096-frame block (about 85 ms).
                    check(wave.parentFile!!.usableSpace > 32L shl 20) { "混音存储空间不足，配音结果已保留" }
                    val frames = minOf(block.toLong(), totalFrames - frame).toInt()
                    // 原声 PCM 比成片短时，读不到的部分保持静音。
                    val blockStart = frame
                    val blockEnd = frame + frames

                    raw.fill(0)
                    // Reads continue sequentially from the file pointer. Bytes past the end stay
                    // zero from fill(0), so a short original becomes silence.
                    val left = max(source.length() - source.filePointer, 0L)
                    val maxRead = min(left, frames * FRAME_BYTES.toLong()).toInt()
                    if (maxRead > 0) source.readFully(raw, 0, maxRead)
                    val originalSamples = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                    // 只看与本块相距 300ms 以内的配音段。
                    while (from < active.size && active[from].endFrame + 14_400L < blockStart) from += 1
                    var upper = from
                    while (upper < active.size && active[upper].startFrame - 14_400L < blockEnd) upper += 1

                    // windows was built in the same order as active, so this sublist lines up with
                    // active.subList(from, upper).
                    val relevantWindows = if (upper > from) windows.subList(from, upper) else emptyList()

                    for (index in 0 until frames) {
                        val sampleGain =
                            if (relevantWindows.isEmpty()) 1.0
                            else Timeline.originalGain((frame + index) * 1000 / RATE, relevantWindows)
                        buffer[index * 2] = originalSamples.short * sampleGain
                        buffer[index * 2 + 1] = originalSamples.short * sampleGain
                    }
                    for (segment in active.subList(from, upper)) {
                        val start = max(frame, segment.startFrame)
                        val end = min(frame + frames, segment.endFrame)
                        if (end <= start) continue
                        val length = ((end - start) * FRAME_BYTES).toInt()
                        RandomAccessFile(segment.pcm, "r").use { sourceSpeech ->
                            sourceSpeech.seek((segment.offsetFrames + start - segment.startFrame) * FRAME_BYTES)
                            sourceSpeech.readFully(speech, 0, length)
                        }
                        val speechSamples = ByteBuffer.wrap(speech, 0, length).order(ByteOrder.LITTLE_ENDIAN)
                        val offset = ((start - frame) * 2).toInt()
                        // length / 2 counts interleaved 16-bit samples. offset is the matching
                        // sample index (frame * 2) within buffer.
                        repeat(length / 2) {
                            buffer[offset + it] += speechSamples.short * segment.gain
                        }
                    }

                    // raw is reused for output; the original samples were already copied into
                    // buffer above.
                    val pcm = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                    repeat(frames) {
                        val l = buffer[it * 2]
                        val r = buffer[it * 2 + 1]
                        val peak = max(abs(l), abs(r))
                        val target = if (peak > LIMIT) LIMIT / peak else 1.0
                        // Attack is instant: gain drops straight to target on a peak. Release then
                        // climbs back exponentially.
                        gain = if (target < gain) target else gain + (target - gain) * limiterAlpha
                        // Symmetric ±32767 clamp.
                        pcm.putShort((l * gain).roundToInt().coerceIn(-32767, 32767).toShort())
                        pcm.putShort((r * gain).roundToInt().coerceIn(-32767, 32767).toShort())
                    }
                    output.write(raw, 0, frames * FRAME_BYTES)
                    frame += frames
                    // Reported only when the whole percentage changes.
                    val current = (frame * 100 / max(1L, totalFrames)).toInt()
                    if (current != percent) {
                        percent = current
                        progress("混音 $percent%")
                    }
                }
            }
            output.flush()
            // 确保数据已写入磁盘。
            stream.fd.sync()
        }
    }

    private const val TARGET_RMS = 0.13
    // 限幅阈值：0.95 满刻度。
    private const val LIMIT = 0.95 * 32767
    // 幅度不超过此值的帧视作静音。
    private const val SILENCE = 183
    private const val KEEP_HEAD_MS = 30
    private const val KEEP_TAIL_MS = 80
}
