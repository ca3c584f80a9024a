package com.callanor.android

import com.callanor.core.NarrationStyle

/** One narration-style sheet item's click action: invokes [onPick] with the item's
 *  [NarrationStyle.id]. */
internal class StyleSheetPickAction(
    private val onPick: (String) -> Unit,
    private val style: NarrationStyle,
) : () -> Unit {
    /**
     * Reports the style by id, the same value compared with selected when rendering.
     */
    override fun invoke() = onPick(style.id)
}
