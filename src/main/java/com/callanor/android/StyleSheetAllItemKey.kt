package com.callanor.android

import com.callanor.core.NarrationStyle

/** Index-based key of the style sheet's second `items` call: forwards the style at an index
 *  to the supplied [key] lambda. */
internal class StyleSheetAllItemKey(
    private val key: (NarrationStyle) -> Any,
    private val items: List<NarrationStyle>,
) : (Int) -> Any {
    /**
     * The index must be below items.size or this throws; keys must stay unique.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
