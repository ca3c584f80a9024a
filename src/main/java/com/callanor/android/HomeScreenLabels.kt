/*
 * Keeps the fixed contents of the home screen's buttons and list items as top-level values, so
 * each lambda is created once and not rebuilt on every recomposition. The RowScope lambdas fit a
 * button's content slot, and the LazyItemScope ones are emitted as items of a lazy list. All text
 * is hard-coded, not read from string resources.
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

// Button and list item contents of the home screen.
internal val settingsIconLabel: @Composable RowScope.() -> Unit = @Composable { Text("⚙", style = MaterialTheme.typography.titleLarge) }

internal val newNarrationLabel: @Composable RowScope.() -> Unit = @Composable { Text("＋ 新建解说", style = MaterialTheme.typography.titleMedium) }

internal val projectsSectionLabel: @Composable LazyItemScope.() -> Unit = @Composable { SectionLabel("我的项目") }

/**
 * The onSurfaceVariant color and the 20dp padding make this message read as secondary text inside
 * the list.
 */
internal val emptyProjectsText: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        "还没有项目。点上面的按钮选一个视频，生成解说稿、改稿、配音导出都在项目里完成。",
        modifier = Modifier.padding(20.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val continueLabel: @Composable RowScope.() -> Unit = @Composable { Text("继续") }

internal val appSettingsLabel: @Composable RowScope.() -> Unit = @Composable { Text("应用设置") }

internal val batterySettingsLabel: @Composable RowScope.() -> Unit = @Composable { Text("电池设置") }

internal val retryLabel: @Composable RowScope.() -> Unit = @Composable { Text("重试") }
