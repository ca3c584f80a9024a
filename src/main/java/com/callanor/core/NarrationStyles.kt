/*
 * Loads narration styles and voice options from two bundled JSON resources and builds the text
 * prompts sent to a cloud copywriting model. Both lists are parsed lazily on first use. Prompt
 * assembly stacks the style's own rules, the shared rules and, optionally, the opening rule into
 * one numbered list. The full prompt covers all time windows; the shorten prompt rewrites one
 * over-long line. `parseShortened` then reads the model's reply to the shorten prompt.
 */
package com.callanor.core

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 读音样式库 + prompt 拼装。
 *
 * 文风与音色来自资源 NarrationStyles.json 与 AliyunVoices.json；本对象只做解析与 prompt 拼装。
 */
object NarrationStyles {

    /**
     * Unknown keys in the resource files are ignored, so extra JSON fields do not break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Mirrors the style file's top-level object, whose styles key holds the list.
     */
    @Serializable
    private data class StyleFile(val styles: List<NarrationStyle>)

    /** 内置文风。 */
    val all: List<NarrationStyle> by lazy {
        /**
         * Parsed on first access; if reading or decoding throws, the lazy value is not cached and
         * the next access tries again.
         */
        json.decodeFromString(StyleFile.serializer(), resource("NarrationStyles.json")).styles
    }

    /** 阿里云可选音色。 */
    val voices: List<AliyunVoice> by lazy {
        // Unlike the style file, the voice file is a bare top-level JSON array.
        json.decodeFromString(ListSerializer(AliyunVoice.serializer()), resource("AliyunVoices.json"))
    }

    /** 默认文风 id。 */
    const val DEFAULT_STYLE_ID = "travel-companion"

    /** 开场规则：首句作为开场时追加。 */
    const val OPENING_HOOK_RULE = "第一句是开场：要让人一听就明白这期视频要干什么、去哪里，或者抛出一个让人想看下去的悬念；不要用「今天带大家」这种空话开头。"

    /** 音色试听文案（固定）。 */
    const val VOICE_PREVIEW_TEXT = "大家好，欢迎来到我的频道，今天带你去一个特别的地方。"

    /** 按 id 取文风；找不到时回退到默认文风。 */
    fun get(id: String): NarrationStyle =
        all.firstOrNull { it.id == id } ?: all.first { it.id == DEFAULT_STYLE_ID }

    /** 预设音色 id。 */
    val presetVoiceIds: List<String> = listOf("longyan_v3.1", "xieshurou_v3.1", "longshu_v3.1", "longze_v3.1")

    /** 每种文风都追加的通用规则。 */
    val alwaysRules: List<String> = listOf(
        "每句只讲本时间窗内已经出现的东西，禁止提到后面才出现的地点、物品、事件（不剧透）。",
        "只能使用给出的场景事实表里的事实（画面描述、可见文字、实体、背景），不得编造事实表里没有的地名、店名、人名、物品和事件。",
        "不编造画面证明不了的气味、温度、味道、身体感受、具体时长和年份。",
        "每句不超过给定的字数上限；宁可短，不要写满。",
        "数字一律用汉字读法（一千零五十日元）；不写阿拉伯数字、英文字母和日文假名，外文名字换成中文说法。",
        "不写「画面」「画面转入」「可以看到」「镜头」这类报幕套话。",
        "每句能单独听懂，不用「这里」「它」去指上一句的内容。",
    )

    /**
     * 文风规则 + 通用规则 + 开场规则（openingHook 为 true 时追加）。
     */
    fun effectiveRules(baseStyle: NarrationStyle, openingHook: Boolean): List<String> =
        baseStyle.rules + alwaysRules +
            if (openingHook) listOf(OPENING_HOOK_RULE) else emptyList()

    /**
     * 把时间窗与对应的场景事实组装为发给云端文案模型的 prompt。
     * customPrompt 非空白则替换文风自带的 prompt。
     */
    fun composePrompt(
        baseStyle: NarrationStyle,
        customPrompt: String?,
        openingHook: Boolean,
        windows: List<NarrationWindow>,
        videoSeconds: Double,
    ): String {
        val s = StringBuilder()
        // A custom prompt wins only when it is non-blank; for example, customPrompt "   " falls
        // back to the style's prompt.
        s.append((customPrompt?.takeIf { it.isNotBlank() } ?: baseStyle.prompt).trim()).append("")
        // Numbering starts at 1 and the opening rule comes last, so a style with three rules plus
        // the seven shared rules puts the opening rule at 11.
        effectiveRules(baseStyle, openingHook).forEachIndexed { i, rule ->
            s.append("${i + 1}. $rule").append('\n')
        }
        s.append('\n')
        s.append("【任务】给一段约 ${fmt("", videoSeconds)}")
        s.append("\n每个时间窗的场景事实：\n")
        // Emits one fact line per window, in list order.
        for (win in windows) {
            val b = win.block
            // The block's tone string is parsed, then remapped by the style, and only the mapped
            // tone's display name goes into the prompt.
            s.append(
                "${win.id}${fmt("", win.start)}${fmt("", win.limit)}" +
                    "${win.maxChars}${baseStyle.mapTone(NarrationTone.parse(b.tone)).displayName}" +
                    "${b.scene}",
            )
            // Each optional fact is added only when non-empty, so a window without visible text,
            // entities or background gets no extra fields.
            if (b.visibleText.isNotEmpty()) s.append("｜画面上的文字：${b.visibleText.joinToString("")}")
            if (b.entities.isNotEmpty()) s.append("｜出现的东西：${b.entities.joinToString("")}")
            if (b.background.isNotEmpty()) s.append("${b.background}")
            s.append('\n')
        }
        s.append('\n')
        // The required item count equals windows.size, so the reply can be checked against the
        // window list.
        s.append("只输出 JSON 数组，每项 {\"id\":序号,\"text\":\"……\"}，共 ${windows.size} 项，不要其他文字。\n")
        return s.toString()
    }

    /**
     * 单句超字数时用来改短的 prompt。
     * 规则与 [composePrompt] 相同；开场规则只用于第一句。
     */
    fun shortenPrompt(
        line: NarrationLine,
        block: SceneBlock?,
        baseStyle: NarrationStyle,
        customPrompt: String?,
        openingHook: Boolean,
        maxChars: Int,
    ): String {
        val s = StringBuilder()
        s.append((customPrompt?.takeIf { it.isNotBlank() } ?: baseStyle.prompt).trim()).append("")
        // The opening rule applies only to the line with id 1; other lines never get it.
        val hook = openingHook && line.id == 1
        effectiveRules(baseStyle, hook).forEachIndexed { i, rule ->
            s.append("${i + 1}. $rule").append('\n')
        }
        s.append('\n')
        s.append(
            "【任务】下面这句解说旁白配音后太长，放不进它的时间。请改短到不超过 $maxChars 个字" +
                "（汉字计数，不算标点），意思、语气、人称都不变，仍然遵守上面的规则。\n",
        )
        // With no block, the prompt carries no scene facts, only the line to shorten.
        if (block != null) {
            s.append("这一段的画面事实：${block.scene}${if (block.background.isNotEmpty()) "${block.background}" else ""}\n")
        }
        s.append("${line.text}\n")
        s.append("只输出改好的这一句，不要引号、不要解释。\n")
        return s.toString()
    }

    /**
     * 从云端回复里取出改短后的文字：去掉首尾空白；回复为空则返回 ""。
     */
    fun parseShortened(reply: String): String {
        // Keeps the first piece that is non-empty after trimming; an empty or all-blank reply
        // gives "".
        val line = reply.split(*charArrayOf()).map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
        return line.trim(*charArrayOf()).trim()
    }

    /** 读文本资源（跳过以 // 开头的注释行）。 */
    private fun resource(name: String): String {
        // The name is resolved relative to this class's package, and the stream is closed after
        // being read as UTF-8; a missing resource throws IllegalArgumentException.
        val text = NarrationStyles::class.java.getResourceAsStream(name)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalArgumentException("$name missing")
        // Drops lines whose first non-space characters are //, so the JSON resources may carry
        // comment lines.
        return text.removePrefix("").lines().filterNot { it.trimStart().startsWith("//") }.joinToString("\n")
    }

    // 按 Locale.ROOT 格式化数字。
    private fun fmt(pattern: String, value: Double): String = String.format(Locale.ROOT, pattern, value)
}
