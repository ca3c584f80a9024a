package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine

import kotlin.concurrent.thread

internal class FlushEditsOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val latestEdited: State<List<NarrationLine>?>,
    private val latestSaved: State<List<NarrationLine>?>,
    private val latestDeleted: State<Boolean>,
    private val files: AiProjectFiles,
    private val id: String,
    private val app: VoiceoverApplication
) : DisposableEffectResult {
    /**
     * Detach the observer first, then save pending edits from the State holders, so the latest
     * values are written rather than stale copies.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        flushInBackground(latestEdited, latestSaved, latestDeleted, files, id, app)
    }
}

/**
 * Saves the edited lines on a background thread when they differ from the saved ones, unless the
 * project was deleted. A save that fails here has no screen left to report to, so it is dropped.
 */
internal fun flushInBackground(
    latestEdited: State<List<NarrationLine>?>,
    latestSaved: State<List<NarrationLine>?>,
    latestDeleted: State<Boolean>,
    files: AiProjectFiles,
    id: String,
    app: VoiceoverApplication,
) {
    val edited = latestEdited.value
    if (latestDeleted.value || edited == null || edited == latestSaved.value) return
    thread {
        runCatching {
            files.saveScript(id, NarrationDocument(edited))
            app.refresh()
        }
    }
}
