/*
 * Holds narration lines and checks that ids are unique and that time spans fit the video without
 * overlapping.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class NarrationDocument(
    val lines: List<NarrationLine>,
) {
    val spoken: List<NarrationLine>
        get() = lines.filter { it.text.isNotBlank() }

    fun validate(durationMs: Long): NarrationDocument {
        require(lines.isNotEmpty()) { "解说稿是空的，请重新生成" }
        require(lines.map { it.id }.distinct().size == lines.size) { "解说稿的句子编号重复" }
        var previousEnd = 0L
        // Sorted by start, each line must begin at or after the prior limitMs, which may pass
        // durationMs by at most 5.
        lines.sortedBy { it.startMs }.forEach { line ->
            require(line.startMs >= previousEnd && line.limitMs <= durationMs + 5) { "旁白时间重叠或超出视频范围" }
            require(line.text.length <= 1000) { "旁白文字过长" }
            previousEnd = line.limitMs
        }
        return this
    }
}
