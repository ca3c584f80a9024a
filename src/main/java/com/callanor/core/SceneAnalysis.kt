/*
 * Turns a video into a scene fact sheet built from model replies, one reply per time chunk.
 * planChunks splits the duration into windows, and frameTimes gives each window's sample times.
 * prepareChunk picks the speech segments that overlap a window and builds that window's prompt.
 * Each reply goes through parse, then finishChunk with that job's speechIds. sheet shifts blocks
 * by the chunk offsets, stitches them and merges speech verdicts through markSpeech. Speech
 * numbers are positions in the full speech list, so prepareChunk and markSpeech must get the same
 * list in the same order.
 */
package com.callanor.core

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 画面理解的纯逻辑层：把一段视频画面整理成事实表，只负责切分、拼 prompt、解析与拼接，
 * 产出 SceneSheet。
 */
object SceneAnalysis {

    /** 缓存版本号。 */
    const val VERSION = 1
    /** 后段短于它且还有前段时「后段并入前段」。 */
    const val MIN_TAIL_SECONDS = 15.0
    /** 每段覆盖的视频时长（秒）。 */
    const val CHUNK_SECONDS = 60.0
    /** 每秒送几张画面：0.5 = 每 2 秒一张。 */
    const val FRAMES_PER_SECOND = 0.5

    // 放在抽帧图片前面的说明，告诉模型按图上标的段内时间写 start/end。
    const val FRAMES_HEADER =
        "下面的图片是同一段视频按时间顺序抽出的连续画面，每张图前面标了它在这一段里的时间。" +
            "请把它们当作连续的视频来理解，start / end 按这些时间来写。\n\n"

    /** 一段的请求 prompt 与本段涉及的原声编号。 */
    data class ChunkJob(val prompt: String, val speechIds: Set<Int>)

    /** 可序列化的分段结果缓存，带上模型名。 */
    @Serializable
    data class ChunkCache(
        val model: String,
        val blocks: List<SceneBlock>,
        val keepSpeech: List<Int>,
        val hadVerdict: Boolean,
    ) { fun result() = ChunkResult(blocks, keepSpeech, hadVerdict) }

    /** 把时长切成若干段 (start, end)：整支不超过一个覆盖时长就整段一次讲清，否则按覆盖时长切，
     *  并把过短的后段并入前段。 */
    fun planChunks(duration: Double): List<Pair<Double, Double>> {
        // Example: 130 s gives (0,60), (60,120), (120,130); the 10 s tail is under
        // MIN_TAIL_SECONDS, so the result is (0,60), (60,130). A duration of zero or less gives an
        // empty list.
        val chunks = mutableListOf<Pair<Double, Double>>()
        var s = 0.0
        // The 0.05 s margin means a leftover shorter than that opens no chunk: 120.03 s gives
        // (0,60), (60,120).
        while (s < duration - 0.05) {
            chunks += s to minOf(s + CHUNK_SECONDS, duration)
            s += CHUNK_SECONDS
        }
        // 后段太短就并入前段
        if (chunks.size >= 2 && chunks.last().second - chunks.last().first < MIN_TAIL_SECONDS) {
            // Needs at least two chunks, so a short video still gets its single chunk; the tail's
            // end replaces the previous chunk's end.
            val tail = chunks.removeAt(chunks.size - 1)
            chunks[chunks.size - 1] = chunks.last().first to tail.second
        }
        return chunks
    }

    /** 从段内秒 0 算起需要抽帧的时间点。 */
    fun frameTimes(length: Double): List<Double> {
        // The step is 2 s. A length of 7 gives 0, 2, 4, 6; a length of 6.03 gives 0, 2, 4 because
        // of the 0.05 s margin.
        val step = 1.0 / FRAMES_PER_SECOND
        val times = buildList { var t = 0.0; while (t < length - 0.05) { add(t); t += step } }
        // A chunk of 0.05 s or less still gets one frame at 0.
        return times.ifEmpty { listOf(0.0) }
    }

    /** 将段内原声的编号、时间与文本列表嵌入系统提示词，供大模型处理。 */
    fun buildPrompt(
        index: Int,
        total: Int,
        len: Double,
        speech: List<Triple<Int, Pair<Double, Double>, String>>,
    ) = buildString {
        append("你在为一段视频整理「画面事实表」，之后会有人只根据这份表来写解说旁白，所以表里的事实必须准确。")
        // index is zero-based. The length is printed with one decimal and ".0" is dropped, so 60.0
        // reads "60" and 42.5 stays "42.5".
        append("这是整段视频的第 ${index + 1}/$total 段，时长 ${"%.1f".format(Locale.ROOT, len).removeSuffix(".0")} 秒，")
        append("时间从 0 秒算起（按每 ${"%.1f".format(Locale.ROOT, 1.0 / FRAMES_PER_SECOND).removeSuffix(".0")} 秒一帧采样）。\n")
        append("要求：\n")
        append("1. 按画面内容切成连续的场景块，块与块首尾相接、覆盖整段，每块 3～12 秒；同一个画面信息点放在同一块里。\n")
        append("2. 每块给出：\n")
        append("   start / end：秒，保留一位小数，递增不重叠；\n")
        append("   scene：客观描述这一块的画面（有什么、谁在做什么、什么环境），不写感受；\n")
        append("   visible_text：画面上能看清的文字原文（招牌、路牌、站名、价格、屏幕字幕、门票等），看不清就不写，没有就给空数组；\n")
        append("   entities：这一块里出现的具体地名、店名、物品名（用中文写）；\n")
        append("   importance：0～100 整数。90～100：地名 / 站名 / 景点首次出现、价格或门票、关键动作转折（到达、进门、换乘、开始、结束）；")
        append("70～89：有辨识度的具体事物（特色食物、招牌、代表性建筑、规则提示）；40～69：一般场景、过渡；0～39：纯气氛、空镜、重复画面；\n")
        append("   tags：从 [\"地名\",\"价格\",\"动作转折\",\"食物\",\"建筑\",\"规则\",\"人物\",\"过渡\",\"气氛\"] 里选 1～3 个；\n")
        append("   background：与画面相符、但画面本身讲不出的常识或背景（这是什么地方、有什么讲究），不确定就给空字符串；禁止编造人名和具体数字；\n")
        append("   tone：如果给这一块配解说，最合适的语气，只能是 neutral / calm / happy / excited / curious / sighs / laughs / whisper 之一。例：终于到达目的地 = calm 或 sighs；发现意外的好东西 = excited；轻快赶路、换乘 = happy；看到奇怪有趣的东西 = curious；安静的室内或寺院 = whisper；有点狼狈好笑的场面 = laughs；一般叙述 = neutral。\n")
        append("3. 原片人声（语音识别结果，时间同样从 0 秒算起，识别可能有错字）：\n")
        if (speech.isEmpty()) append("   （本段没有识别到人声）\n")
        // Each line shows the segment's position in the full speech list, which is the number the
        // model must echo back in keep_speech.
        speech.forEach { (i, seg, text) ->
            append("   #$i [${"%.1f".format(Locale.ROOT, seg.first)}-${"%.1f".format(Locale.ROOT, seg.second)}] $text\n")
        }
        append("   判断哪些是有意义、应该保留给观众听的原声（拍摄者或人物说话、感叹、对白、讲解），把编号放进 keep_speech；")
        append("背景广播、路人杂音、识别出来的乱码不要放。\n")
        append("4. 只输出一个 JSON 对象，不要任何其他文字，格式：\n")
        // The sample object uses exactly the keys that parse reads.
        append("{\"blocks\":[{\"start\":0.0,\"end\":6.0,\"scene\":\"……\",\"visible_text\":[],\"entities\":[],\"importance\":60,\"tags\":[\"过渡\"],\"background\":\"\",\"tone\":\"neutral\"}],")
        append("\"keep_speech\":[]}\n")
    }

    /** 为某一段挑出与之重叠的原声（换成段内时间）并生成请求。 */
    fun prepareChunk(
        index: Int, total: Int, start: Double, end: Double,
        speech: List<SpeechSegment>,
    ): ChunkJob {
        val len = end - start
        // The overlap test is strict, so a segment ending exactly at the chunk start is left out.
        // Times become chunk-local and are clamped to [0, len]: for chunk 60–120, a segment at
        // 55–65 becomes 0–5.
        val ours = speech.withIndex()
            .filter { (_, s) -> s.end > start && s.start < end }
            .map { (i, s) -> Triple(i, max(0.0, s.start - start) to min(len, s.end - start), s.text) }
        return ChunkJob(buildPrompt(index, total, len, ours), ours.map { it.first }.toSet())
    }

    /** 清洗模型结果：原声判定只认本段真实存在的编号。 */
    fun finishChunk(result: ChunkResult, speechIds: Set<Int>) = ChunkResult(
        result.blocks,
        result.keepSpeech.filter { it in speechIds }.distinct(),
        // 没有原声的段视作已判定
        result.hadVerdict || speechIds.isEmpty(),
    )

    /** 把各段的原声判定合回全片；没有任何段给出判定时全部保留。 */
    fun markSpeech(speech: List<SpeechSegment>, parts: List<ChunkResult>): List<SpeechSegment> {
        // The union of kept numbers over all chunks.
        val keep = parts.flatMap { it.keepSpeech }.toSet()
        // If no chunk gave a verdict, every segment is kept; otherwise only listed numbers are
        // kept.
        val anyVerdict = parts.any { it.hadVerdict }
        return speech.mapIndexed { i, s ->
            s.copy(keep = !anyVerdict || i in keep)
        }
    }

    /**
     * hadVerdict records whether keep_speech was present as an array; finishChunk also sets it for
     * chunks with no speech.
     */
    data class ChunkResult(
        val blocks: List<SceneBlock>,
        val keepSpeech: List<Int>,
        val hadVerdict: Boolean,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /** 取出第一个开括号到最后一个闭括号之间的 JSON。 */
    fun extractJson(content: String, array: Boolean): JsonElement {
        val open = if (array) '[' else '{'
        val close = if (array) ']' else '}'
        // Taking the first opener and the last closer drops any prose or code fence around the
        // JSON. require throws IllegalArgumentException when no such pair exists.
        val s = content.indexOf(open); val e = content.lastIndexOf(close)
        require(s >= 0 && e > s) { "no json ${if (array) "array" else "object"}" }
        return json.parseToJsonElement(content.substring(s, e + 1))
    }
    /**
     * Non-primitives, non-numeric text and NaN or infinite values all give 0.0. A quoted "3.5" is
     * read as 3.5.
     */
    internal fun num(n: JsonElement?): Double = ((n as? JsonPrimitive)?.content?.toDoubleOrNull()?.takeIf { it.isFinite() }) ?: 0.0
    /**
     * Only string primitives count; a bare number gives "".
     */
    internal fun str(n: JsonElement?): String = ((n as? JsonPrimitive)?.takeIf { it.isString })?.content?.trim().orEmpty()
    /**
     * An array keeps its non-blank distinct strings; a single string becomes a one-item list.
     */
    internal fun strs(n: JsonElement?): List<String> = when (n) {
        is JsonArray -> n.map { str(it) }.filter { it.isNotEmpty() }.distinct()
        else -> str(n).takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()
    }

    /** 解析视频事实表 JSON。脏数据容错：乱序块排序 / 裁掉重叠 / 时间夹在段长之内。 */
    fun parse(content: String, len: Double): ChunkResult {
        val obj = extractJson(content, false) as? JsonObject ?: throw IllegalArgumentException("no json object")
        val arr = obj["blocks"] as? JsonArray ?: throw IllegalArgumentException("no blocks")
        val out = mutableListOf<SceneBlock>()
        for (el in arr) {
            val o = el as? JsonObject ?: continue
            // Times are clamped to the chunk: with len 60, 58–70 becomes 58–60 and is kept; 62–65
            // becomes 60–60 and is dropped below.
            val s = num(o["start"]).coerceIn(0.0, len)
            val e = num(o["end"]).coerceIn(0.0, len)
            if (e - s < 0.5) continue // 太短的块丢掉
            out += SceneBlock(
                s, e,
                str(o["scene"]),
                strs(o["visible_text"]),
                strs(o["entities"]),
                num(o["importance"]).coerceIn(0.0, 100.0).toInt(),
                strs(o["tags"]),
                str(o["background"]),
                NarrationTone.parse(str(o["tone"])).id,
            )
        }
        // The trim below compares only neighbours, so blocks must be sorted first. For example,
        // 0–6 followed by 5–10 trims the first block to 0–5.
        out.sortBy { it.start }
        // 扫一遍裁重叠，再丢掉裁完过短的块
        for (i in 0 until out.size - 1) if (out[i].end > out[i + 1].start) out[i] = out[i].copy(end = out[i + 1].start)
        // Removes blocks that trimming left shorter than 0.5 s.
        out.removeAll { it.end - it.start < 0.5 }
        // keep_speech 可缺省：缺省时这一段不算给出了原声判定
        val keep = (obj["keep_speech"] as? JsonArray)
            ?.map { Math.rint(num(it)).toInt() }   // 模型可能给 3.0 这种数，取整而非丢弃
            .orEmpty()
        // An empty keep_speech array still counts as a verdict.
        return ChunkResult(out, keep, (obj["keep_speech"] as? JsonArray) != null)
    }

    /** 拼接各段事实表：按起点排序，重叠处裁短前块，截到总时长并丢掉过短的块。 */
    fun stitch(parts: List<List<SceneBlock>>, duration: Double): List<SceneBlock> {
        // Trims overlaps across chunk borders as parse does within a chunk.
        val out = parts.flatten().sortedBy { it.start }.toMutableList()
        for (i in 0 until out.size - 1) if (out[i].end > out[i + 1].start) out[i] = out[i].copy(end = out[i + 1].start)
        // Only ends are capped at duration; a block starting past duration ends up with negative
        // length and is filtered out.
        return out.map { it.copy(end = min(it.end, duration)) }.filter { it.end - it.start >= 0.5 }
    }

    /** 拼整片事实表：段内秒加上各段偏移换成整片秒。 */
    fun sheet(
        parts: List<ChunkResult>,
        offsets: List<Double>,
        duration: Double,
        model: String,
        speech: List<SpeechSegment> = emptyList(),
    ): SceneSheet {
        // offsets is indexed by part, so it needs at least as many entries as parts.
        val blocks = parts.mapIndexed { i, r ->
            r.blocks.map { it.copy(start = it.start + offsets[i], end = it.end + offsets[i]) }
        }
        // A negative duration is stored as 0, but stitch still receives the raw value. With the
        // default empty speech list, the sheet holds no speech.
        return SceneSheet(max(0.0, duration), stitch(blocks, duration), markSpeech(speech, parts), model)
    }
}
