/*
 * Holds fixed pieces of composable content for the project screen: titles, button captions, hints
 * and empty slots. Each is a val on an object, so each lambda is created once and the same
 * instance is passed wherever it is used. The receiver type decides which slots accept it:
 * RowScope for row-scoped content such as button bodies, LazyItemScope for lazy-list items, and no
 * receiver for plain slots.
 */
package com.callanor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, no-closure blocks used by the [ProjectScreen] composables.
 * Non-capturing — allocated once, safe to reuse as `@Composable` content.
 */
internal object ProjectScreenLabels {

    /**
     * Theme typography is read when the lambda composes, so it follows whatever MaterialTheme is
     * active at that point.
     */
    val backArrowText: @Composable RowScope.() -> Unit = { Text("←", style = MaterialTheme.typography.titleLarge) }

    val moreText: @Composable RowScope.() -> Unit = { Text("⋯", style = MaterialTheme.typography.titleLarge) }

    val regenerateSameStyleText: @Composable () -> Unit = { Text("重新生成（同文风）") }

    val deleteProjectText: @Composable () -> Unit = { Text("删除项目") }

    /**
     * Draws nothing, which fills a slot that requires content without putting anything on screen.
     */
    val originalIcon: @Composable () -> Unit = { }

    val originalLabel: @Composable () -> Unit = { Text("原片") }

    /**
     * Same empty body as originalIcon, but a separate instance.
     */
    val finalIcon: @Composable () -> Unit = { }

    val finalLabel: @Composable () -> Unit = { Text("成片") }

    /**
     * Meant for a lazy-list item; the 20.dp padding applies on all four sides.
     */
    val videoNotCopiedItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "视频还没复制完成。",
            modifier = Modifier.padding(20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val scriptSectionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("这一稿怎么写") }

    /**
     * Pads only horizontally, unlike videoNotCopiedItem.
     */
    val scriptNotGeneratedItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "解说稿还没生成完。",
            modifier = Modifier.padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val onlyYellowText: @Composable () -> Unit = { Text("只看标黄") }

    val pauseKeepProgressText: @Composable RowScope.() -> Unit = { Text("暂停并保留进度") }

    val otherProjectBusyText: @Composable RowScope.() -> Unit = { Text("另一个项目正在处理，完成或暂停后再操作") }

    val continueImportText: @Composable RowScope.() -> Unit = { Text("继续导入视频") }

    val continueGenerateText: @Composable RowScope.() -> Unit = { Text("继续生成") }

    val checkingText: @Composable RowScope.() -> Unit = { Text("正在检查…") }

    val shareVideoText: @Composable RowScope.() -> Unit = { Text("分享视频") }

    val srtText: @Composable RowScope.() -> Unit = { Text("SRT") }

    val reExportText: @Composable RowScope.() -> Unit = { Text("重新导出") }

    /**
     * Same text as reExportText; each keeps its own copy, so editing one leaves the other
     * unchanged.
     */
    val reExportButtonText: @Composable RowScope.() -> Unit = { Text("重新导出") }

    val voiceOverAndExportText: @Composable RowScope.() -> Unit = { Text("配音并导出") }

    val regenerateTextButtonText: @Composable RowScope.() -> Unit = { Text("重新生成") }

    val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

    /**
     * Same caption as regenerateTextButtonText but with no receiver, so it fits slots that are not
     * row-scoped.
     */
    val regenerateText: @Composable () -> Unit = { Text("重新生成") }

    /**
     * The error colour is looked up from the theme during composition, not fixed here.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit = { Text("删除", color = MaterialTheme.colorScheme.error) }

    val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }

    val deleteConfirmText: @Composable () -> Unit = { Text("删除这个项目？") }

    val rewriteWithStyleText: @Composable RowScope.() -> Unit = { Text("换文风重写 ›") }

    val fillKeyText: @Composable RowScope.() -> Unit = { Text("去填写 Key") }

    val retryText: @Composable RowScope.() -> Unit = { Text("重试") }

    val leaveEmptyHintText: @Composable () -> Unit = { Text("留空 = 这句不说") }

    val previewSentenceText: @Composable RowScope.() -> Unit = { Text("▶ 试听这句") }
}
