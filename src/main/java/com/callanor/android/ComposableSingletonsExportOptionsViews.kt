package com.callanor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents of the export options dialog.
internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("取消") }

/**
 * Top-level vals hold one lambda instance, so it is not recreated on each recomposition.
 */
internal val saveLabel: @Composable RowScope.() -> Unit = @Composable { Text("保存") }
