/*
 * Turns a scene sheet into timed narration windows in four passes. First, each block gets a window
 * that starts just after the block start and ends just past its end, capped at the sheet duration,
 * and is cut short before kept speech; windows under the minimum are dropped. Next, the remaining
 * blocks are ordered greedily by importance, with a penalty for being near blocks already chosen.
 * Then a prefix of that order is kept while the estimated speech approaches the density target.
 * Finally that prefix is resorted by time, and each window is trimmed so it does not run into the
 * next.
 */
package com.callanor.core

import kotlin.comparisons.compareValuesBy
import kotlin.math.abs
import kotlin.math.floor

/**
 * 按时长规划旁白窗口的纯函数：把"往哪儿塞多少字、塞在哪个空档"算成数字。
 *
 *  - 不在保留的人声里插旁白（避免抢人声）；
 *  - <2.5s 的窗口装不下一句口播就不开；
 *  - 口播量按时长估算，上限一句典型讲解。
 *
 * 纯函数、无 Android 依赖，便于单测。
 */
object NarrationPlanner {
    /** 窗口最短时长：短于此装不下一句口播，不开窗口 */
    const val MIN_WINDOW_SECONDS = 2.5
    /** 一句典型口播的时长上限——再长也念不完一句讲解，把富余空档分给别的窗口 */
    const val TYPICAL_LINE_SECONDS = 4.0
    /** 窗口最多填这么满——给末字收尾和下一个字幕留呼吸 */
    const val FILL_RATIO = 0.6
    /** 窗口开口相对块起点的让出量 */
    const val LEAD_IN = 0.3
    /** 窗口末尾可越过块终点的量 */
    const val TAIL_OVER = 0.3
    /** 口播尾音相对下一段原声或下一个窗口起点的让出量 */
    const val GAP_BEFORE_NEXT = 0.2
    /** 人声段前后的让出量 */
    const val SPEECH_MARGIN = 0.2
    /** 需要避让的人声段最短时长 */
    const val MIN_SPEECH_TO_AVOID = 0.6
    /** near-duplicate 判定半径：落在已选块这么近的备选要扣分 */
    const val NEAR_SECONDS = 15.0
    /** 备选每靠近一个已选块扣的重要度分 */
    const val NEAR_PENALTY = 12

    /** 带信息量的标签，同分时优先 */
    private val infoTags = setOf("地名", "价格", "动作转折")

    /** 窗口内口播的估算时长（秒）：按填充率，上限一句典型口播 */
    fun estimatedSpeech(windowSeconds: Double): Double =
        minOf(windowSeconds * FILL_RATIO, TYPICAL_LINE_SECONDS)

    fun plan(sheet: SceneSheet, density: NarrationDensity): List<NarrationWindow> {
        val blocks = sheet.blocks
        // Sorting by start matters because window walks these segments in order and stops at the
        // first one that begins past the limit. Segments shorter than the minimum are ignored, so
        // narration may overlap them.
        val keptSpeech = sheet.speech
            .filter { it.keep && it.duration >= MIN_SPEECH_TO_AVOID }
            .sortedBy { it.start }
        // 先算每个块能落地的窗口——窗口过短/被人声吃掉的块不参评不入选
        val windows: List<Pair<Double, Double>?> =
            blocks.map { block -> window(block.start + LEAD_IN, minOf(block.end + TAIL_OVER, sheet.durationSeconds), keptSpeech) }
        // A null window, or one under 2.5 s, never enters ranking, so its block can never be
        // chosen or budgeted.
        val candidates = blocks.indices.filter { idx ->
            windows[idx]?.let { it.second - it.first >= MIN_WINDOW_SECONDS } == true
        }
        // 贪心排序：每轮取排序键最高的备选，离已选块近的扣分
        val chosen = mutableListOf<Int>()
        val remaining = candidates.toMutableList()
        // Keys are recomputed every round because the nearness penalty depends on what is already
        // chosen. For example, take blocks with importance 50 and 45 whose starts are 10 s apart:
        // once the first is chosen, the second scores 33, so a farther block at 40 now outranks
        // it.
        while (remaining.isNotEmpty()) {
            var bestIdx = remaining[0]
            var bestKey = rankKey(blocks, bestIdx, chosen)
            for (i in 1 until remaining.size) {
                val idx = remaining[i]
                val key = rankKey(blocks, idx, chosen)
                // The comparison is strict, so a full tie keeps the earlier entry, and remaining
                // starts in block index order.
                if (compareKeys(key, bestKey) > 0) { bestIdx = idx; bestKey = key }
            }
            chosen.add(bestIdx)
            remaining.remove(bestIdx)
        }
        // 按排序依次累加估算口播时长，直到接近目标时长
        val targetSeconds = density.targetRatio * sheet.durationSeconds
        val budgeted = mutableListOf<Int>()
        var totalSeconds = 0.0
        for (idx in chosen) {
            if (totalSeconds >= targetSeconds) break
            val (ws, we) = windows[idx]!!
            val est = estimatedSpeech(we - ws)
            // 加入后离目标反而更远就停
            if (budgeted.isNotEmpty() && abs(totalSeconds + est - targetSeconds) > abs(totalSeconds - targetSeconds)) break
            budgeted.add(idx)
            totalSeconds += est
        }
        // This is reached only when the target is zero or less, because the first iteration then
        // breaks at once; the top-ranked candidate is still narrated.
        if (budgeted.isEmpty() && chosen.isNotEmpty()) budgeted.add(chosen[0])
        // 收口：选中的按时间序，各窗口末尾让到下一窗口开口前 GAP_BEFORE_NEXT
        budgeted.sort()
        val result = mutableListOf<NarrationWindow>()
        // Sorting indices gives time order only when blocks are listed by start. A window trimmed
        // below the minimum is skipped without choosing a replacement.
        for (i in budgeted.indices) {
            val idx = budgeted[i]
            val (wsStart, wsEnd) = windows[idx]!!
            var we = wsEnd
            if (i + 1 < budgeted.size) we = minOf(we, windows[budgeted[i + 1]]!!.first - GAP_BEFORE_NEXT)
            if (we - wsStart < MIN_WINDOW_SECONDS) continue
            // For example, a 3.0 s window gives floor(3.0 × 3.6) = 10 characters.
            val maxChars = maxOf(6, floor((we - wsStart) * NarrationSpeech.CHARS_PER_SECOND).toInt())
            // Ids come from the result size, so they stay consecutive from 1 even when a window is
            // skipped. Start and limit are rounded to two decimals.
            result.add(
                NarrationWindow(
                    id = result.size + 1,
                    blockIndex = idx,
                    start = wsStart.roundHalfEven(2),
                    limit = we.roundHalfEven(2),
                    maxChars = maxChars,
                    block = blocks[idx],
                ),
            )
        }
        return result
    }

    /**
     * Compares score, then the count of informative tags, then the negated start, so on equal
     * score and tags the earlier block wins.
     */
    private fun compareKeys(a: RankKey, b: RankKey): Int =
        compareValuesBy(a, b, RankKey::score, RankKey::infoTags, RankKey::negStart)

    private data class RankKey(val score: Int, val infoTags: Int, val negStart: Double)

    private fun rankKey(blocks: List<SceneBlock>, idx: Int, chosen: List<Int>): RankKey {
        val block = blocks[idx]
        // Counts chosen blocks whose start is strictly within 15 s of this one. Each costs 12
        // points, so the score can go negative.
        val near = chosen.count { abs(blocks[it].start - block.start) < NEAR_SECONDS }
        return RankKey(
            score = block.importance - near * NEAR_PENALTY,
            infoTags = block.tags.count { it in infoTags },
            // 同分偏早
            negStart = -block.start,
        )
    }

    /** [start,limit] 里取第一个不与保留人声重叠的连续子窗口；没有则返回 null。 */
    internal fun window(startIn: Double, limitIn: Double, avoid: List<SpeechSegment>): Pair<Double, Double>? {
        var start = startIn
        val end = limitIn
        for (sp in avoid) {
            // Each speech segment is padded by 0.2 s on both sides. Example with the range
            // 1.0–6.0: speech at 0.5–1.5 pushes the start to 1.7, while speech at 2.0–3.0 ends the
            // window at 1.8. The first clear gap is returned even if plan will reject it as too
            // short.
            if (sp.end + GAP_BEFORE_NEXT <= start) continue
            if (sp.start - GAP_BEFORE_NEXT >= end) break
            if (sp.start - GAP_BEFORE_NEXT <= start) {
                start = sp.end + GAP_BEFORE_NEXT
                continue
            }
            return if (end - start > 0.0) start to (sp.start - GAP_BEFORE_NEXT) else null
        }
        // No speech reaches into the padded range end, so the remainder up to the limit is
        // returned. A start pushed to or past the limit gives null.
        return if (end - start > 0.0) start to end else null
    }
}
