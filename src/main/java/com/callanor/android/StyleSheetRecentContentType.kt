package com.callanor.android

import com.callanor.core.NarrationStyle

/** Index-based content type of the style sheet's first `items` call: forwards the style at an
 *  index to the supplied [contentType] lambda. */
internal class StyleSheetRecentContentType(
    private val contentType: (NarrationStyle) -> Any?,
    private val items: List<NarrationStyle>,
) : (Int) -> Any? {
    /**
     * Maps an index back to its style; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
