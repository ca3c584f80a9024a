package com.callanor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.media3.exoplayer.ExoPlayer

import com.callanor.core.AiOptions
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Row content for one narration line. It holds the screen's state holders, so each row reads their
 * current values when it composes.
 */
private class ItemContentLambda(
    private val items: List<IndexedValue<NarrationLine>>,
    private val busy: Boolean,
    private val script: NarrationDocument,
    private val exportedFile: File,
    private val scope: CoroutineScope,
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions?,
    private val audio: ExoPlayer,
    private val statusState: State<ProjectInspector.Status?>,
    private val expandedLineState: MutableState<Int?>,
    private val editedState: MutableState<List<NarrationLine>?>,
    private val showExportState: MutableState<Boolean>,
    private val seekState: MutableState<Long>,
    private val actionErrorState: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition.
        var dirty = `$changed`
        // When the incoming flags leave a parameter undecided, the composer is asked whether it
        // changed, and the answer is recorded in dirty.
        if ((`$changed` and 6) == 0) {
            dirty = `$changed` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if ((`$changed` and 0x30) == 0) {
            dirty = dirty or (if (`$composer`.changed(index)) 32 else 16)
        }
        // The row is skipped entirely when nothing it reads has changed.
        if (`$composer`.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val itemIndex = items[index]
            `$composer`.startReplaceGroup(-480060156)
            sourceInformation(
                `$composer`,
                "C*246@14504L65,247@14606L94,248@14735L78,249@14850L426,245@14299L978:ProjectScreen.kt#ntz28b"
            )
            val line = itemIndex.component2()
            val enabled = !busy
            // With no status loaded, a line is neither generated nor editable, so rows stay
            // read-only until status arrives.
            val generated = statusState.value?.voiced?.contains(line.id) == true
            val editable = statusState.value?.everVoiced == true
            val expanded = expandedLineState.value == line.id
            sourceInformationMarkerStart(`$composer`, -1539500818, "CC(remember):ProjectScreen.kt#9igjgp")
            // Each callback is cached and rebuilt only when a value it captures changes, so
            // LineEditor does not get a new lambda on every recomposition.
            val onExpand = `$composer`.cache(`$composer`.changedInstance(line)) {
                expandLine(line, expandedLineState)
            }
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(`$composer`, -1539497525, "CC(remember):ProjectScreen.kt#9igjgp")
            val onEdited = `$composer`.cache(`$composer`.changedInstance(script) or `$composer`.changedInstance(line)) {
                editLine(script, editedState, line)
            }
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(`$composer`, -1539493413, "CC(remember):ProjectScreen.kt#9igjgp")
            val onExport = `$composer`.cache(`$composer`.changedInstance(exportedFile) or `$composer`.changedInstance(line)) {
                exportLine(exportedFile, line, showExportState, seekState)
            }
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(`$composer`, -1539489385, "CC(remember):ProjectScreen.kt#9igjgp")
            // Every captured value is part of the key. Dropping one would leave a stale player,
            // project or options inside the callback.
            val onPlay = `$composer`.cache(
                `$composer`.changedInstance(scope) or `$composer`.changedInstance(app) or `$composer`.changed(id) or
                    `$composer`.changedInstance(options) or `$composer`.changedInstance(line) or
                    `$composer`.changedInstance(audio)
            ) {
                playLine(
                    audio = audio,
                    app = app,
                    id = id,
                    options = options,
                    line = line,
                    scope = scope,
                    actionError = actionErrorState
                )
            }
            sourceInformationMarkerEnd(`$composer`)
            // The index shown comes from the IndexedValue, not the row position, so the two can
            // differ.
            LineEditor(
                index = itemIndex.component1(),
                line = line,
                enabled = enabled,
                generated = generated,
                editable = editable,
                expanded = expanded,
                onExpand = onExpand,
                onEdited = onEdited,
                onExport = onExport,
                onPlay = onPlay
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous output for this row is kept.
            `$composer`.skipToGroupEnd()
        }
    }
}
