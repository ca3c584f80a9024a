/*
 * Estimates how long a narration line takes to say. It counts only spoken characters, skipping
 * bracketed markers, whitespace, punctuation and a few tilde, ellipsis and dash characters, then
 * divides by 3.6 characters per second.
 */
package com.callanor.core

/**
 * 估算一段口播文字在 [CHARS_PER_SECOND] 语速下要说多长。纯函数。
 */
object NarrationSpeech {
    /** 口播语速（字/秒） */
    const val CHARS_PER_SECOND = 3.6

    /** 去空白、去标点，再剔除方括号内标记后的字数——标记不占口播时长 */
    fun countChars(text: String): Int {
        var n = 0
        var inBracket = false
        for (ch in text) {
            when {
                // Brackets do not nest: any ']' ends skipping, and an unclosed '[' skips the rest
                // of the text.
                ch == '[' -> inBracket = true
                ch == ']' -> inBracket = false
                inBracket -> Unit
                ch.isWhitespace() -> Unit
                isPunctuation(ch) -> Unit
                ch == '～' || ch == '~' || ch == '…' || ch == '—' -> Unit
                else -> n++
            }
        }
        return n
    }

    /**
     * For example, 18 counted characters give 5.0 s.
     */
    fun estimateSeconds(text: String): Double = countChars(text) / CHARS_PER_SECOND

    /**
     * Character.getType returns an Int, which is narrowed to Byte to match the category constants.
     */
    private fun isPunctuation(ch: Char): Boolean = when (Character.getType(ch).toByte()) {
        Character.DASH_PUNCTUATION,
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.CONNECTOR_PUNCTUATION,
        Character.OTHER_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        -> true
        else -> false
    }
}
