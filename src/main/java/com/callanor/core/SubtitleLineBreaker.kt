/*
 * Breaks subtitle text into lines whose width, as measured by the caller's function, stays within
 * a limit where the rules allow. wrapAll normalises CRLF, splits on newlines and passes each
 * paragraph to wrap. wrap uses tokenize to turn the paragraph into single spaces, Latin runs and
 * single CJK characters, cut at the grapheme clusters returned by elements. It then fills each
 * line greedily by measuring the candidate text. When a line overflows, it applies the
 * NO_BREAK_BEFORE and NO_BREAK_AFTER rules, and a Latin run too wide for an empty line is cut by
 * hardSplit. A line can still overflow, for example when a closing mark has nothing it can move
 * down with.
 */
package com.callanor.core

import java.text.BreakIterator

/**
 * 字幕手动换行算法（CJK 友好）。
 *
 * 规则：
 * - 保留原句本来的换行（先按 \n 分段，再逐段折行）；
 * - 段内拉丁词按词整体放置，CJK 可逐字单独放；
 * - 禁则处理：行首不放句读/收括号，行尾不放开括号；
 * - 拉丁词仍超 maxWidth（孤立超长串）才逐字素硬切；
 * - 测量列宽由调用方注入（[measure]）。
 */
object SubtitleLineBreaker {

    /** 把一段文本（含内部 \n）按 [maxWidth] 折成行列表（无行号）。 */
    fun wrapAll(text: String, maxWidth: Double, measure: (String) -> Double): List<String> {
        val out = ArrayList<String>()
        // An empty paragraph comes back from wrap as a single empty string, so blank lines in the
        // source stay as empty lines.
        for (para in text.replace("\r\n", "\n").split('\n')) {
            out += wrap(para, maxWidth, measure)
        }
        return out
    }

    /** 折行单段（无 \n）。测量超限时先整体放词、必要时逐字素硬切。 */
    fun wrap(paragraph: String, maxWidth: Double, measure: (String) -> Double): List<String> {
        val lines = ArrayList<String>()
        var line: MutableList<Token> = ArrayList()
        var pendingSpace = false   // 两拉丁词间待补的单个空格（遇空格置位，放入下一个元素时补上）

        fun flush() {              // 把 line 里的内容断为一行塞进 lines
            if (line.isNotEmpty()) lines += pack(line)
            line.clear(); pendingSpace = false
        }
        fun stripTrailSpaces() {   // 去掉行末尾的空格 token
            while (line.isNotEmpty() && line.last().isSpace) line.removeAt(line.lastIndex)
        }

        for (t in tokenize(paragraph)) {
            // Leading spaces are dropped, and a run of spaces collapses into one pending space
            // that is only written when a following token joins the same line.
            if (t.isSpace) { if (line.isNotEmpty()) pendingSpace = true; continue }

            // 候选行：当前行 +（待补空格）+ t，不修改 line
            val next = line.toMutableList()
            if (pendingSpace) next.add(Token(" ", true, false, false))
            next.add(t)

            // The negated comparison also treats a NaN measurement as an overflow. The first token
            // on a line is never tested here, so it is always placed.
            if (line.isNotEmpty() && !(measure(pack(next)) <= maxWidth)) {
                if (t.noBreakBefore) {
                    // 不可行首的 t 连同当前行最后一个非空格元素一起移到下一行
                    val cut = line.indexOfLast { !it.isSpace }
                    val nonSpace = line.count { !it.isSpace }
                    // Example: the line holds 今,天,好 and 。 does not fit, so 好 moves down and the
                    // lines become 今天 and 好。. With only one non-space token nothing can move, and
                    // the mark overflows the current line.
                    if (cut > 0 && nonSpace >= 2) {
                        val moved = line[cut]
                        while (line.size > cut) line.removeAt(line.lastIndex)
                        stripTrailSpaces(); flush(); line.add(moved); line.add(t)
                    } else { line.add(t) }
                    pendingSpace = false
                    continue
                }
                // 行尾若是开括号，把它移到下一行行首
                var moved: Token? = null
                // A bracket that is the only token stays where it is. Example: with 说「 then 你
                // overflowing, the result is 说 and 「你.
                if (line.size > 1) line.lastOrNull()?.let {
                    if (!it.isSpace && it.text in NO_BREAK_AFTER) {
                        moved = it; line.removeAt(line.lastIndex); stripTrailSpaces()
                    }
                }
                flush()
                moved?.let { line.add(it) }
                line.add(t)
                continue
            }

            // 孤立超长的拉丁词逐字素硬切
            if (line.isEmpty() && !t.isCjk && measure(t.text) > maxWidth) {
                val parts = hardSplit(t.text, maxWidth, measure)
                // Every part except the last becomes a finished line directly. The last part
                // starts the current line so that later tokens can join it.
                for (i in 0 until parts.size - 1) lines += parts[i]
                line.add(Token(parts.last(), false, false, false))
                pendingSpace = false
                continue
            }

            line = next
            pendingSpace = false
        }
        flush()
        return if (lines.isEmpty()) listOf("") else lines
    }

    private fun pack(tokens: List<Token>): String = tokens.joinToString("") { it.text }

    /**
     * 孤立超长：按 Unicode 书写字素逐 cluster 累加折行（不切断多码点 emoji/组合字符），
     * 每段放尽列宽极限。单个字素已超列宽时单独成行。
     */
    private fun hardSplit(word: String, maxWidth: Double, measure: (String) -> Double): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (g in elements(word)) {
            // The first grapheme of a segment is always appended, even if it alone is wider than
            // maxWidth. Example with length as the measure and maxWidth 3: abcdefg becomes abc,
            // def, g.
            if (cur.isNotEmpty() && measure(cur.toString() + g) > maxWidth) {
                out += cur.toString(); cur.clear()
            }
            cur.append(g)
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /** 按 Unicode 书写字素（grapheme cluster）切成单元，绝不把多码点字素拆开。 */
    private fun elements(text: String): List<String> {
        val bi = BreakIterator.getCharacterInstance()
        bi.setText(text)
        val out = ArrayList<String>()
        // For empty text, next() returns DONE at once and the list is empty. flushTerm never sees
        // an empty term, so its [0] lookup has an element.
        var start = bi.first(); var end = bi.next()
        while (end != BreakIterator.DONE) {
            out += text.substring(start, end)
            start = end; end = bi.next()
        }
        return out
    }

    /** 单个排版元素：字（CJK 逐字）/ 拉丁词 / 单个空格。 */
    private data class Token(
        val text: String,
        val isSpace: Boolean,
        val isCjk: Boolean,
        val noBreakBefore: Boolean,
    )

    /**
     * 不可行首：句读、收括号/引号、省略号及 ASCII 收闭符 `) ] } > %` 等。
     */
    private const val NO_BREAK_BEFORE = "。，、；：？！」』）】〉》’”…～·,.;:?!)]}>%’”"

    /**
     * 不可行尾：开括号/引号。
     * 换行时若行尾是开括号，把它移到下一行行首（见 wrap() 主循环）。
     */
    private const val NO_BREAK_AFTER = "（「『【〈《‘“([{<‘“"

    /**
     * 按 Unicode 书写字素逐元素切分：正文拆成 单个空格 / 拉丁词 / 单个 CJK 字 三类。
     *
     * 必须「先按字素切、再分类」，不能逐码点直接分类：非 BMP 码点（emoji、扩展 CJK 等）
     * 必须整体是一个字，绝不能被拆成两个 UTF-16 代码单元各自分类。
     *
     * 分类按字素首个码点：它是空白 → 空格；在 CJK 区间 → 单字；否则并入当前拉丁词。
     */
    private fun tokenize(paragraph: String): List<Token> {
        val out = ArrayList<Token>()
        val term = StringBuilder()

        fun flushTerm() {
            if (term.isEmpty()) return
            val s = term.toString()
            out += Token(s, isSpace = false, isCjk = false,
                noBreakBefore = elements(s)[0] in NO_BREAK_BEFORE)
            term.clear()
        }

        // 按整个字素块整体分类，绝不把非 BMP 码点（emoji 等）拆成两个代码单元各自判断。
        for (g in elements(paragraph)) {
            val cp = g.codePointAt(0)
            // isSpaceChar also catches no-break spaces, so they become break opportunities like
            // ordinary spaces.
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == 0x3000) {
                flushTerm(); out += Token(" ", isSpace = true, isCjk = false, noBreakBefore = false)
            } else if (isCjk(cp)) {
                flushTerm()
                out += Token(g, isSpace = false, isCjk = true, noBreakBefore = g in NO_BREAK_BEFORE)
            } else {
                term.append(g)
            }
        }
        flushTerm()
        return out
    }

    /** CJK（中日韩统一表意、假名、谚文、兼容表意、扩展 B 等）走逐字自由折行。 */
    fun isCjk(c: Int): Boolean =
        (c in 0x2E80..0x2FDF) || (c in 0x2FF0..0x303F) || (c in 0x3040..0x30FF) ||
                (c in 0x3100..0x31FF) || (c in 0x3200..0x4DBF) || (c in 0x4E00..0x9FFF) ||
                (c in 0xA960..0xA97F) || (c in 0xAC00..0xD7FF) || (c in 0xF900..0xFAFF) ||
                (c in 0xFE30..0xFE4F) || (c in 0xFF00..0xFFEF) || (c in 0x20000..0x3134F)
}
