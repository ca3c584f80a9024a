/*
 * Computes everything needed to export a video: which downscale options apply, the even-sized
 * target frame, a video bit rate estimated from the source or from a per-pixel fallback, and the
 * expected file size. targetSize feeds both targetBitRate and capBitRate. samplePoints picks the
 * windows to measure, and loweredBitRate shrinks the target when a measured rate exceeds the cap.
 * It also turns narration lines into sorted subtitle cues for cueAt to search, places subtitles in
 * pixels, and derives a cache key from the settings. The object holds no mutable state.
 */
package com.callanor.core

import kotlin.math.roundToInt

/** 导出计划：可选分辨率、码率估算、字幕时间轴与字幕布局。 */
object ExportPlan {
    const val SAMPLE_COUNT = 30
    const val SAMPLE_MS = 1000L

    /**
     * ORIGINAL is always offered, while 1080p and 720p are offered only when strictly below the
     * source's short side; a 1920×1080 source gets ORIGINAL and 720p.
     */
    fun available(width: Int, height: Int): List<ExportResolution> =
        listOf(ExportResolution.ORIGINAL) +
            listOf(ExportResolution.P1080, ExportResolution.P720).filter { it.shortSide < minOf(width, height) }

    fun targetSize(width: Int, height: Int, r: ExportResolution): Pair<Int, Int> {
        val short = r.shortSide
        val currentShort = minOf(width, height)
        // The source size is kept for ORIGINAL (shortSide 0), for sources already at or below the
        // target, and for non-positive sizes, so nothing is ever upscaled.
        if (short == 0 || currentShort <= short || currentShort <= 0) return width to height
        val ratio = short.toDouble() / currentShort
        // The short side becomes exactly the target and the long side is scaled by the same ratio;
        // 3840×2160 to 720p gives a ratio of 1/3 and 1280×720.
        return if (width <= height) short to even(height * ratio) else even(width * ratio) to short
    }

    /**
     * Rounds to the nearest even number, with a minimum of 2; 853.33 becomes 426.67, then 427,
     * then 854.
     */
    private fun even(value: Double): Int = maxOf(2, (Math.round(value / 2).toInt()) * 2)

    fun resolutionLabel(width: Int, height: Int, r: ExportResolution): String {
        val (targetWidth, targetHeight) = targetSize(width, height, r)
        return if (r == ExportResolution.ORIGINAL) {
            "与原视频相同（${targetWidth}×${targetHeight}）"
        } else {
            "${minOf(targetWidth, targetHeight)}p（${targetWidth}×${targetHeight}）"
        }
    }

    /**
     * The video can be copied only when no subtitles are drawn and the frame size stays the same.
     */
    fun copiesVideo(subtitles: Boolean, width: Int, height: Int, r: ExportResolution): Boolean =
        !subtitles && targetSize(width, height, r) == (width to height)

    fun sourceVideoBitRate(
        videoTrackBitRate: Long,
        fileBytes: Long,
        durationMs: Long,
        audioBitRates: List<Long>,
    ): Long {
        // The track's own rate is preferred. Otherwise the average is bytes×8×1000/ms, minus the
        // audio, with 128 kb/s assumed per unknown audio track: 10,000,000 bytes over 10,000 ms
        // with one unknown track gives 7,872,000. The result is 0 when neither rate can be found.
        if (videoTrackBitRate > 0) return videoTrackBitRate
        if (fileBytes > 0 && durationMs > 0) {
            val totalBitRate = fileBytes * 8 * 1000 / durationMs
            val audioRate = audioBitRates.sumOf { if (it > 0) it else 128_000L }
            return maxOf(0, totalBitRate - audioRate)
        }
        return 0L
    }

    fun samplePoints(durationMs: Long): List<Pair<Long, Long>> {
        if (durationMs <= 0) return emptyList()
        // Clips of up to 45 s are measured whole. Longer clips get 30 one-second windows centred
        // in equal slices; at 60,000 ms the first centre is 1,000, so its window starts at 500.
        if (durationMs <= 45_000) return listOf(0L to durationMs)
        return (0 until SAMPLE_COUNT).map { index ->
            val center = ((index + 0.5) / SAMPLE_COUNT * durationMs).toLong()
            maxOf(0, center - SAMPLE_MS / 2) to SAMPLE_MS
        }
    }

    fun capBitRate(
        sourceVideoBitRate: Long,
        source: Pair<Int, Int>,
        target: Pair<Int, Int>,
        q: ExportQuality,
    ): Long? {
        // Returns null, meaning no ceiling, for a quality without a cap factor (HIGH) or when the
        // source rate or size is unknown.
        val factor = q.capFactor ?: return null
        if (sourceVideoBitRate <= 0 || source.first <= 0 || source.second <= 0) return null
        return (sourceVideoBitRate * factor * target.first * target.second / (source.first * source.second.toDouble())).toLong()
    }

    fun targetBitRate(
        sourceVideoBitRate: Long,
        source: Pair<Int, Int>,
        target: Pair<Int, Int>,
        frameRate: Double,
        q: ExportQuality,
    ): Long {
        val targetPixels = target.first * target.second.toDouble()
        // The fps value is used only by the per-pixel fallback below.
        val fps = if (frameRate.isFinite() && frameRate > 0) frameRate else 30.0
        if (sourceVideoBitRate > 0 && source.first > 0 && source.second > 0) {
            val sourcePixels = source.first * source.second.toDouble()
            // 8 Mb/s at 1080p exported to 720p BALANCED gives 8,000,000×1.32×921,600/2,073,600 ≈
            // 4,693,333, with a floor of 200 kb/s.
            return maxOf(MIN_VIDEO_BIT_RATE, Math.round(sourceVideoBitRate * q.sourceFactor * targetPixels / sourcePixels))
        }
        // 1920×1080 at 30 fps BALANCED gives 0.1×2,073,600×30 = 6,220,800.
        return maxOf(MIN_VIDEO_BIT_RATE, Math.round(q.fallbackBitsPerPixel * targetPixels * fps))
    }

    fun loweredBitRate(target: Long, sampled: Long, cap: Long?): Long? {
        // A null result keeps the target. Otherwise the target is scaled by cap/sampled with a 5%
        // margin: target 5,000,000, sampled 6,000,000 and cap 4,000,000 give 3,166,666.
        if (cap == null || sampled <= cap || sampled <= 0) return null
        return maxOf(MIN_VIDEO_BIT_RATE, (target.toDouble() * cap / sampled * 0.95).toLong())
    }

    fun formatBytes(bytes: Long): String =
        if (bytes >= 1024 * 1024 * 1024) String.format(java.util.Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        else "${maxOf(1, Math.round(bytes / (1024.0 * 1024.0)))} MB"

    fun cues(lines: List<NarrationLine>): List<SubtitleCue> {
        // Sorting by start is what lets cueAt search with bisection.
        val usable = lines.filter { it.text.isNotBlank() }.sortedBy { it.startMs }
        return usable.mapIndexed { index, line ->
            var end = maxOf(line.endMs, line.startMs + 1_000L)
            val next = usable.getOrNull(index + 1)
            if (next != null) end = minOf(end, maxOf(line.endMs, next.startMs - 50))
            SubtitleCue(line.startMs, end, line.text.trim())
        }
    }

    /**
     * Bisection with the start inclusive and the end exclusive, returning -1 when no cue covers
     * timeMs. It assumes the cues are sorted and do not overlap.
     */
    fun cueAt(cues: List<SubtitleCue>, timeMs: Long): Int {
        var low = 0
        var high = cues.lastIndex
        while (low <= high) {
            val middle = (low + high) ushr 1
            val cue = cues[middle]
            when {
                timeMs < cue.startMs -> high = middle - 1
                timeMs >= cue.endMs -> low = middle + 1
                else -> return middle
            }
        }
        return -1
    }

    fun layout(
        width: Int,
        height: Int,
        settings: ExportSettings,
    ): SubtitleLayout {
        val normalized = settings.normalized()
        // The font size scales with frame height against REFERENCE_FRAME_HEIGHT, with a minimum of
        // 1 px.
        val fontPx = maxOf(1.0, normalized.fontSize * height / REFERENCE_FRAME_HEIGHT)
        val text = ExportSettings.parseColor(normalized.color) ?: 0xFFFFFF
        // Dark text gets a white edge and all other colours get a black edge.
        val outline = if (ExportSettings.isDark(normalized.color)) 0xFFFFFF else 0
        // Centres the box by giving each side half of the width it leaves uncovered.
        val sideMargin = ((1 - ExportSettings.BOX_WIDTH_FRACTION) * width / 2).roundToInt()
        val baseline = (height * normalized.verticalPosition).roundToInt()
        return SubtitleLayout(
            width = width,
            height = height,
            emPx = fontPx,
            marginH = sideMargin,
            marginV = baseline,
            boxWidth = width * ExportSettings.BOX_WIDTH_FRACTION,
            outlinePx = if (normalized.outline) maxOf(1.0, fontPx * 0.06) else 0.0,
            shadowPx = if (normalized.shadow) maxOf(1.0, fontPx * 0.05) else 0.0,
            textColor = text or 0xFF000000.toInt(),
            edgeColor = outline or 0xD9000000.toInt(),
        )
    }

    fun exportKey(base: String, settings: ExportSettings): String {
        val normalized = settings.normalized()
        // A plain original-size export reuses the base key. Without subtitles, only resolution and
        // quality enter the hash.
        if (!normalized.subtitles && normalized.resolution == ExportResolution.ORIGINAL) return base
        val state = if (normalized.subtitles) ExportSettings.encode(normalized)
        else "nosubs|${normalized.resolution}|${normalized.quality}"
        return ProjectStore.sha256("$base\nexport-video-v1\n$state".toByteArray(Charsets.UTF_8))
    }

    fun estimateBytes(durationMs: Long, videoBitRate: Long): Long =
        (((videoBitRate + AUDIO_BIT_RATE) * durationMs / 1000.0 / 8) * 1.01).toLong()

    const val AUDIO_BIT_RATE = 192_000L
    const val MIN_VIDEO_BIT_RATE = 200_000L

    /** 字号换算为像素时所参照的画面高度。 */
    const val REFERENCE_FRAME_HEIGHT = 397.14285714285717
}
