package com.callanor.core

/**
 * Checks the written narration lines against the scene blocks and the
 * style rules and returns the issues found. Hard issues are violations;
 * soft ones are only hints.
 */
object NarrationChecker {

    data class Issue(val id: Int, val message: String, val hard: Boolean)

    fun check(lines: List<Pair<NarrationWindow, String>>,
              blocks: List<SceneBlock>,
              style: NarrationStyle): List<Issue> {
        val issues = mutableListOf<Issue>()
        val firstAppear = firstAppearance(blocks)

        /**
         * Every check below appends on its own, so one line can collect several issues with the
         * same id.
         */
        lines.forEachIndexed { i, (win, text) ->
            val id = win.id
            if (text.isBlank()) {
                issues += Issue(id, "没有写这一句", hard = true)
                // A blank line gets only this issue, and none of the other per-line checks run on
                // it.
                return@forEachIndexed
            }
            val n = NarrationSpeech.countChars(text)
            if (n > win.maxChars) issues += Issue(id, "超字数 $n>${win.maxChars}", hard = true)
            if (foreignChars.containsMatchIn(text)) {
                issues += Issue(id, "含阿拉伯数字、英文或日文假名", hard = true)
            }
            alwaysBanned.filter { text.contains(it) }.forEach {
                issues += Issue(id, "含报幕套话「$it」", hard = true)
            }
            smellWords.filter { text.contains(it) }.forEach {
                // No picture can prove a scent.
                issues += Issue(id, "编造了画面证明不了的气味「$it」", hard = true)
            }

            // A name that first appears in a later block is a spoiler,
            // unless the current block itself already mentions it.
            firstAppear.forEach { (entity, firstIndex) ->
                if (firstIndex > win.blockIndex && text.contains(entity)
                    && !blockMentions(blocks[win.blockIndex], entity)) {
                    issues += Issue(id, "剧透：「$entity」后面才出现", hard = true)
                }
            }

            if (style.forbidVisibleText) {
                textVocab.filter { text.contains(it) }.forEach {
                    issues += Issue(id, "含一眼可见的描述「$it」", hard = true)
                }
                val vis = readsVisibleText(text, win.block)
                if (vis != null) {
                    issues += Issue(id, "念画面上的字「$vis」", hard = true)
                }
                val subj = signAsSubject(text)
                if (subj != null) {
                    issues += Issue(id, "把画面上的「$subj」当主语", hard = true)
                }
            }
            // Lacking an info point is the only soft issue.
            if (style.requireInfoPoint && !hasInfoPoint(text, win.block)) {
                issues += Issue(id, "只描述了外观，没有信息点", hard = false)
            }

            val prev = if (i > 0) lines[i - 1].second else ""
            // Compares the first two raw, untrimmed characters: "山门很高" after "山门外" matches on
            // "山门". The first line is never checked.
            if (i > 0 && text.length >= 2 && prev.length >= 2
                && text.substring(0, 2) == prev.substring(0, 2)) {
                issues += Issue(id, "与上一句同词开头「${text.substring(0, 2)}」", hard = true)
            }
        }

        // Overused words across the whole piece; the issue is reported on
        // the last line that uses the word.
        for (word in cliches) {
            // Counts lines, not occurrences, so a word used twice in one line is one hit. Three
            // lines with it give hits.size 3, reported on the third.
            val hits = lines.filter { it.second.contains(word) }
            if (hits.size > 1) {
                issues += Issue(hits.last().first.id,
                    "「$word」全片出现 ${hits.size} 次（最多 1 次）", hard = true)
            }
        }
        return issues
    }

    // === vocab ===

    private val alwaysBanned = listOf("画面", "可以看到", "镜头", "画面转入")

    // Only banned when the style forbids describing visible text.
    private val textVocab = listOf("写着", "指着", "排成", "一排排")

    // Words that mark a clause as reading out text shown on screen.
    private val readbackWords = listOf(
        "写着", "指着", "标着", "印着", "挂着", "挂在", "亮着",
        "牌子", "招牌", "路牌", "上面", "显示", "大字",
    )

    // Nouns for things that carry text, such as signs and plaques.
    private val signNouns = listOf(
        "路牌", "指示牌", "招牌", "牌子", "站牌", "站名", "标牌",
        "门牌", "告示", "木匾", "匾额", "灯笼",
    )
    private val smellWords = listOf("闻到", "闻起来", "香气", "香味", "飘香", "扑鼻")
    private val determiners = listOf("这块", "那块", "这个", "那个", "这些", "那些", "一块", "一排", "这", "那")

    // Each allowed at most once per piece.
    private val cliches = listOf("忍不住", "愣了一下", "心一下静", "不由得", "瞬间")

    // Arabic digits, Latin letters (half- and full-width) and Japanese kana.
    private val foreignChars = Regex("[0-9A-Za-z０-９Ａ-Ｚａ-ｚ\\u3040-\\u30FF]")

    // Clause separators, full- and half-width.
    private val clauseSplit = Regex("[，。！？；、,.!?;…]")

    // === shape checks ===

    /**
     * Returns the on-screen text that a clause reads back: a clause with a
     * readback word that shares a Han bigram with the block's visible text.
     * Null if there is none.
     */
    fun readsVisibleText(text: String, blk: SceneBlock): String? {
        for (cl in clauseSplit.split(text)) {
            if (readbackWords.none { it in cl }) continue
            for (tok in blk.visibleText) {
                // Tokens are tried in order, and the first with a shared bigram is returned. A
                // one-character token has no bigrams and never matches.
                if (bigrams(tok).any { it in cl }) return tok
            }
        }
        return null
    }

    /** Returns the sign noun that opens a clause, after an optional
     *  determiner, or null if no clause starts with one. */
    fun signAsSubject(text: String): String? {
        for (cl in clauseSplit.split(text)) {
            var s = cl.trim()
            // Longer determiners come before their one-character prefixes, so "这块路牌" strips "这块",
            // not just "这". Only one determiner is removed.
            determiners.firstOrNull { s.startsWith(it) }?.let { s = s.removePrefix(it) }
            signNouns.firstOrNull { s.startsWith(it) }?.let { return it }
        }
        return null
    }

    // === info point ===

    // An entity name of the block, a bigram of its visible text, or a
    // price counts as an information point.
    fun hasInfoPoint(text: String, blk: SceneBlock): Boolean {
        // One-character entity names are ignored, as in firstAppearance.
        if (blk.entities.any { it.length >= 2 && text.contains(it) }) return true
        if (blk.visibleText.any { tok -> bigrams(tok).any { it in text } }) return true
        // Any of these markers counts, even without a number.
        return '元' in text || "门票" in text || "价" in text
    }

    // === grounding ===

    // Index of the first block that lists each entity of two or more characters.
    private fun firstAppearance(blocks: List<SceneBlock>): List<Pair<String, Int>> {
        // putIfAbsent keeps the earliest block index, and the map keeps insertion order, so the
        // pairs follow block order.
        val first = mutableMapOf<String, Int>()
        blocks.forEachIndexed { i, b ->
            b.entities.filter { it.length >= 2 }.forEach { e -> first.putIfAbsent(e, i) }
        }
        return first.map { it.key to it.value }
    }

    // Whether the block's scene, background or visible text mentions the entity.
    private fun blockMentions(b: SceneBlock, entity: String): Boolean =
        entity in b.scene || entity in b.background || b.visibleText.any { entity in it }

    // Adjacent pairs of Han characters.
    private fun bigrams(s: String): List<String> =
        (0 until maxOf(0, s.length - 1))
            .filter { isHan(s[it]) && isHan(s[it + 1]) }
            .map { s.substring(it, it + 2) }

    /**
     * CJK Unified Ideographs plus Extension A, so kana, digits and punctuation break a bigram.
     */
    private fun isHan(c: Char): Boolean = c in '\u4E00'..'\u9FFF' || c in '\u3400'..'\u4DBF'
}
