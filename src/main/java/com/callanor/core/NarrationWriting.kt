/*
 * Turns a model's JSON reply into timed narration lines for a list of windows. parse maps the
 * reply to window id → text, check passes each window's text and the sheet's blocks to
 * NarrationChecker, and rewritePrompt feeds the previous texts and hard issues back into the
 * prompt. buildLines converts windows, texts and issues into NarrationLine records in
 * milliseconds. Draft stores progress under draftKey, a hash prefix of the prompt.
 */
package com.callanor.core

import kotlin.math.roundToLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 解说文案成稿流水线的纯函数部分：文案解析、体检、重写提示词、草稿键、
 * 窗口+文案到 [NarrationLine] 的合成。
 */
object NarrationWriting {
    /** 体检不过时最多重写的轮数。 */
    const val MAX_REWRITE_ROUNDS = 3

    /** 写作温度。 */
    const val TEMPERATURE: Double = 0.6

    /**
     * Two-space pretty printing, used only so the previous version pasted into the rewrite prompt
     * stays readable.
     */
    private val pretty = Json { prettyPrint = true; prettyPrintIndent = "  " }

    /**
     * 成稿阶段草稿的键：取 prompt 的 SHA-256 前 24 位，prompt 一变旧草稿就不再命中。
     */
    fun draftKey(prompt: String): String = ProjectStore.sha256(prompt.toByteArray()).take(24)

    /**
     * 解析解说文案，返回 窗口 id → 文案。
     *
     * 要求数组，元素是 {id,text} 对象，id 接受数字或 "i12" 字符串；其余元素直接跳过。
     * 一个文案都没解析出来就抛错。
     */
    fun parse(content: String): Map<Int, String> {
        // Anything extractJson returns that is not a JsonArray is rejected with "not array".
        val arr = SceneAnalysis.extractJson(content, array = true) as? JsonArray
            ?: throw IllegalArgumentException("not array")
        val result = mutableMapOf<Int, String>()
        for (el in arr) {
            val obj = el as? JsonObject ?: continue
            val prim = obj["id"] as? JsonPrimitive ?: continue
            // trimStart removes every leading 'i' or 'd', so "i12" and "id12" both give 12.
            // Non-numeric content such as "12.0" gives null, and that element is skipped.
            val id = if (prim.isString) prim.content.trimStart('i', 'd').toIntOrNull()
                else prim.content.toIntOrNull()
            // A repeated id overwrites the earlier text, so the last one wins.
            if (id != null) result[id] = SceneAnalysis.str(obj["text"])
        }
        // This throws on an empty array too, and also when every element was skipped.
        if (result.isEmpty()) throw IllegalArgumentException("empty array")
        return result
    }

    /**
     * 成稿后体检：逐窗口带上文案与分镜表的 blocks 交给 [NarrationChecker]。
     */
    fun check(
        windows: List<NarrationWindow>,
        texts: Map<Int, String>,
        sheet: SceneSheet,
        style: NarrationStyle,
    ): List<NarrationChecker.Issue> = NarrationChecker.check(
        windows.map { it to (texts[it.id] ?: "") },
        sheet.blocks,
        style,
    )

    /**
     * 体检不过时的重写提示词：把上一版完整文案贴回去，列出硬性 issue，
     * 要求只改有问题的 id，其余一律保留。
     */
    fun rewritePrompt(
        prompt: String,
        windows: List<NarrationWindow>,
        texts: Map<Int, String>,
        issues: List<NarrationChecker.Issue>,
    ): String {
        val previous = buildJsonArray {
            for (w in windows) {
                add(buildJsonObject {
                    put("id", w.id)
                    // A window with no text is still listed with an empty string, so the pasted
                    // array always covers every window.
                    put("text", texts[w.id] ?: "")
                })
            }
        }
        val feedback = pretty.encodeToString(JsonArray.serializer(), previous)
        // Only hard issues are listed. If none are hard, "问题：" is followed by nothing.
        return prompt +
            "\n\n你上一版：\n" +
            feedback +
            "\n问题：" +
            issues.filter { it.hard }.joinToString("；") { "id${it.id} ${it.message}" } +
            "\n只修正有问题的 id，其余原样保留，重新输出完整 JSON 数组。"
    }

    /**
     * 按窗口顺序合成最终逐句表。
     *
     * start 取窗口给的锚点；end 按估算朗读时长加 0.3 秒算，不超过窗口 limit，
     * 且至少比 start 晚 1ms。
     */
    fun buildLines(
        windows: List<NarrationWindow>,
        texts: Map<Int, String>,
        issues: List<NarrationChecker.Issue>,
        style: NarrationStyle,
    ): List<NarrationLine> = windows.map { w ->
        val text = (texts[w.id] ?: "").trim()
        // Example: start 10.0, estimate 2.5 gives 12.8. With limit 12.0, end becomes 12.0.
        val end = minOf(w.start + NarrationSpeech.estimateSeconds(text) + 0.3, w.limit)
        val startMs = (w.start * 1000).roundToLong()
        val limitMs = (w.limit * 1000).roundToLong()
        // coerceIn keeps the end in [startMs+1, limitMs], e.g. 12000 in [10001, 12000]. It throws
        // if limitMs is less than startMs+1.
        NarrationLine(
            w.id,
            startMs,
            limitMs,
            (end.roundHalfEven(2) * 1000).roundToLong().coerceIn(startMs + 1, limitMs),
            text,
            style.mapTone(NarrationTone.parse(w.block.tone)).id,
            w.maxChars,
            w.blockIndex,
            issues.filter { it.id == w.id }.map { it.message },
        )
    }

    /**
     * 成稿阶段的续跑草稿：草稿键、下一轮序号和已得到的文案。
     */
    @Serializable
    data class Draft(val key: String, val nextRound: Int, val texts: Map<Int, String>)
}
