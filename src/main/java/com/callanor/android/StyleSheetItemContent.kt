/*
 * Renders one lazy-list row for the narration style at an index, flagging it selected when its id
 * equals selected.
 */
package com.callanor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.callanor.core.NarrationStyle

internal class StyleSheetItemContent(
    private val items: List<NarrationStyle>,
    private val selected: String,
    private val onPick: (NarrationStyle) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val style = items[index]
        val isSelected = style.id == selected
        // Keyed on onPick and style, so recompositions reuse the same callback instance.
        val onClick = remember(onPick, style) { { onPick(style) } }
        StyleItem(style, isSelected, onClick)
    }
}
