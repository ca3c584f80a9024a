/*
 * Tests narration writing: loading styles and voices and composing the prompt, NarrationPlanner
 * placing windows, the rule checker, turning the model's reply into texts and NarrationLines, and
 * NarrationDocument's validation. gate and hall are two 10 s scene blocks shared by the cases, and
 * win builds a window in one of them.
 */
package com.callanor.core

import com.callanor.core.NarrationChecker.Issue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NarrationTest {
    private val gate = SceneBlock(0.0, 10.0, "山门前", listOf("清水寺"), listOf("山门"), tone = "calm")
    private val hall = SceneBlock(10.0, 20.0, "大殿", entities = listOf("大殿"))
    /**
     * block is 0 for gate and 1 for hall; any other index throws.
     */
    private fun win(id: Int, block: Int, start: Double, limit: Double, max: Int) =
        NarrationWindow(id, block, start, limit, max, listOf(gate, hall)[block])

    @Test
    fun stylesAndVoicesLoadAndComposePrompt() {
        // Unknown ids fall back to the default style.
        val style = NarrationStyles.get("no-such-style")
        assertEquals(NarrationStyles.DEFAULT_STYLE_ID, style.id)
        assertEquals(style, AiOptions().style)
        assertTrue(style.name.isNotEmpty() && style.prompt.isNotEmpty())
        val voiceIds = NarrationStyles.voices.map { it.id }
        // Every preset voice id, and the default voice, is in the loaded list.
        assertTrue(voiceIds.containsAll(NarrationStyles.presetVoiceIds) && AiOptions().voice in voiceIds)

        val windows = listOf(win(1, 0, 0.3, 5.8, 19), win(2, 1, 12.3, 20.0, 27))
        // Composed with no custom prompt and the hook flag on.
        val prompt = NarrationStyles.composePrompt(style, null, true, windows, 30.0)
        assertTrue(prompt.startsWith(style.prompt.trim()))
        assertTrue("1. ${NarrationStyles.alwaysRules[0]}\n" in prompt)
        assertTrue(NarrationStyles.OPENING_HOOK_RULE in prompt)
        // The calm tone appears as 舒缓, and visible text and entities are taken from the scene
        // blocks.
        assertTrue("舒缓" in prompt && "｜画面上的文字：清水寺" in prompt && "｜出现的东西：大殿" in prompt)
        assertTrue("共 2 项" in prompt)
        val custom = NarrationStyles.composePrompt(style, "自定义口吻", false, windows, 30.0)
        // A custom prompt replaces the style's prompt rather than being added to it.
        assertTrue(custom.startsWith("自定义口吻") && style.prompt.trim() !in custom)
        assertFalse(NarrationStyles.OPENING_HOOK_RULE in custom)
        // The hook rule applies to the first line only when shortening.
        val line = NarrationLine(2, 0, 1000, 900, "很长的一句")
        assertFalse(NarrationStyles.OPENING_HOOK_RULE in NarrationStyles.shortenPrompt(line, hall, style, null, true, 5))
    }

    @Test
    fun plannerPicksWindowsAroundKeptSpeechWithinBudget() {
        val sheet = SceneSheet(
            30.0,
            listOf(SceneBlock(0.0, 10.0, importance = 50), SceneBlock(10.0, 12.0, importance = 90),
                SceneBlock(12.0, 30.0, importance = 80)),
            listOf(SpeechSegment(6.0, 8.0, "到了"), SpeechSegment(15.0, 15.5, "嗯"),
                SpeechSegment(20.0, 25.0, "广播", keep = false)),
        )
        // Reduces each window to its id, block, start, limit and character budget.
        fun plan(d: NarrationDensity) = NarrationPlanner.plan(sheet, d).map { listOf(it.id, it.blockIndex, it.start, it.limit, it.maxChars) }
        // Block 1 is too short, block 0 stops before the kept speech at 6 s.
        assertEquals(listOf(listOf(1, 0, 0.3, 5.8, 19), listOf(2, 2, 12.3, 30.0, 63)), plan(NarrationDensity.LOWER))
        // LOWEST keeps only the block 2 window, renumbered as 1.
        assertEquals(listOf(listOf(1, 2, 12.3, 30.0, 63)), plan(NarrationDensity.LOWEST))
    }

    @Test
    fun checkerReportsRuleBreaks() {
        // Windows 1 to 3 split block 0 and window 4 covers block 1; window 2 gets no text.
        val windows = listOf(win(1, 0, 0.0, 5.0, 10), win(2, 0, 5.0, 8.0, 20), win(3, 0, 8.0, 10.0, 20), win(4, 1, 10.0, 20.0, 20))
        val texts = mapOf(1 to "牌子上写着清水寺，瞬间安静", 3 to "香气里走到大殿，瞬间5点", 4 to "香气飘进大殿")
        val style = NarrationStyle("s", forbidVisibleText = true, requireInfoPoint = true)
        // Issues come per window in id order, with the whole-script word count last.
        val issues = NarrationWriting.check(windows, texts, SceneSheet(20.0, listOf(gate, hall)), style)
        assertEquals(listOf(
            Issue(1, "超字数 12>10", true), Issue(1, "含一眼可见的描述「写着」", true),
            Issue(1, "念画面上的字「清水寺」", true), Issue(1, "把画面上的「牌子」当主语", true),
            Issue(2, "没有写这一句", true),
            Issue(3, "含阿拉伯数字、英文或日文假名", true), Issue(3, "编造了画面证明不了的气味「香气」", true),
            Issue(3, "剧透：「大殿」后面才出现", true), Issue(3, "只描述了外观，没有信息点", false),
            Issue(4, "编造了画面证明不了的气味「香气」", true), Issue(4, "与上一句同词开头「香气」", true),
            Issue(3, "「瞬间」全片出现 2 次（最多 1 次）", true),
        ), issues)
    }

    @Test
    fun writingParsesRepliesAndBuildsLines() {
        // The JSON array is found inside prose and a code fence. Ids may be numbers or carry a
        // prefix as in i1, text is trimmed, and items that are not objects or that lack text are
        // skipped.
        val texts = NarrationWriting.parse(
            "好的：\n```json\n[{\"id\":\"i1\",\"text\":\" 一二三四五六七八九 \"},{\"id\":2,\"text\":\"山门\"},\"x\",{\"id\":\"x\"}]\n```",
        )
        assertEquals(mapOf(1 to "一二三四五六七八九", 2 to "山门"), texts)
        // An entry with no id, or a reply with no JSON, is rejected.
        assertThrows(IllegalArgumentException::class.java) { NarrationWriting.parse("[{\"text\":\"无编号\"}]") }
        assertThrows(IllegalArgumentException::class.java) { NarrationWriting.parse("没有 JSON") }

        val windows = listOf(win(1, 0, 0.0, 10.0, 36), win(2, 1, 12.0, 13.0, 6))
        val issues = listOf(Issue(2, "超字数", true), Issue(1, "没有信息点", false))
        val style = NarrationStyle("s", toneMap = mapOf("calm" to "whisper"))
        // Tone comes from the window's block through the style's toneMap: calm becomes whisper,
        // and block 1, which has no tone, gives neutral. Each line keeps only its issues'
        // messages, and the 0 and 1 before them match the number of issues flagged true for that
        // window.
        val lines = NarrationWriting.buildLines(windows, texts, issues, style)
        assertEquals(listOf(
            NarrationLine(1, 0, 10_000, 2_800, "一二三四五六七八九", "whisper", 36, 0, listOf("没有信息点")),
            NarrationLine(2, 12_000, 13_000, 12_860, "山门", "neutral", 6, 1, listOf("超字数")),
        ), lines)
        // Passes because the last limit equals the 13_000 ms duration.
        NarrationDocument(lines).validate(13_000)
        val rewrite = NarrationWriting.rewritePrompt("P", windows, texts, issues)
        // The rewrite prompt is the base prompt, then the previous texts as JSON, then one 问题 line
        // per issue.
        assertTrue(rewrite.startsWith("P\n\n你上一版：") && "\"text\": \"山门\"" in rewrite)
        assertTrue("问题：id2 超字数\n" in rewrite)
    }

    @Test
    fun documentRejectsOverlapAndDuplicates() {
        val a = NarrationLine(1, 0, 2_000, 1_000, "甲")
        // The second line starts at 1_500, inside the first line's 2_000 limit.
        assertThrows(IllegalArgumentException::class.java) { NarrationDocument(listOf(a, a.copy(startMs = 1_500, limitMs = 3_000))).validate(5_000) }
        // The same id twice fails even without overlap.
        assertThrows(IllegalArgumentException::class.java) { NarrationDocument(listOf(a, a.copy(startMs = 3_000, limitMs = 4_000))).validate(5_000) }
        // A limit past the 1_000 ms duration fails.
        assertThrows(IllegalArgumentException::class.java) { NarrationDocument(listOf(a)).validate(1_000) }
        // A limit equal to the start fails in the constructor itself.
        assertThrows(IllegalArgumentException::class.java) { NarrationLine(1, 1_000, 1_000, 1_500, "乙") }
    }
}
