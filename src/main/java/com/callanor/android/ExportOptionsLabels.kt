package com.callanor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents of the export options dialog.
internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("取消") }
