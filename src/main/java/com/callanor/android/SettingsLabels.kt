/*
 * Holds fixed Chinese label texts as reusable composable lambdas, so callers can pass them
 * directly as content slots.
 */
package com.callanor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these lambdas fill Row-based content slots such as a Button's
 * content. The two labels without a receiver fit plain slot parameters such as a text field's
 * label.
 */
internal val backLabel: @Composable RowScope.() -> Unit = { Text("←", style = MaterialTheme.typography.titleLarge) }
internal val customStyleLabel: @Composable () -> Unit = { Text("自定义文风（可空）") }
internal val customStyleHint: @Composable () -> Unit = { Text("填写后替换所选文风的描述，规则仍按所选文风") }
internal val resetLabel: @Composable RowScope.() -> Unit = { Text("模型和声线恢复默认") }
internal val validateLabel: @Composable RowScope.() -> Unit = { Text("校验项目文件…") }
internal val pauseLabel: @Composable RowScope.() -> Unit = { Text("暂停") }
internal val saveLabel: @Composable RowScope.() -> Unit = { Text("保存") }
