package com.callanor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.callanor.core.NarrationStyle

/** Item content of the style sheet's `items` call: renders the style at [index] as a
 *  [StyleItem], marked selected when its id matches [selectedScript]. */
class StyleSheetItemContent(
    private val items: List<NarrationStyle>,
    private val selectedScript: String,
    private val onPick: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left both scope bits clear, ask the composer and record scope as changed
        // or unchanged.
        if (changed and 0x6 == 0) {
            dirty = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same check for index, recorded in the next bit pair.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Runs the body unless the flags mark both inputs unchanged; otherwise this item is
        // skipped.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val style = items[index]
            composer.startReplaceGroup(-1561159910)
            sourceInformation(composer, "CN(it)*116@6109L17,116@6076L50:PickerSheets.kt#ntz28b")
            // Exact id equality; at most one style is marked when ids are unique.
            val selected = style.id == selectedScript
            sourceInformationMarkerStart(composer, -1990021624, "CC(remember):PickerSheets.kt#9igjgp")
            // Remembered click action, rebuilt when the callback or the style changes.
            val invalid = composer.changed(onPick) or composer.changedInstance(style)
            var action = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on the first composition.
            if (invalid || action === Composer.Empty) {
                action = StyleSheetPickAction(onPick, style)
                composer.updateRememberedValue(action)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = action as () -> Unit
            sourceInformationMarkerEnd(composer)
            StyleItem(style, selected, onClick, composer, 0x0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the item's previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}
