package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.callanor.core.NarrationLine

private class FlushEditsOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val latestEdited: State<List<NarrationLine>?>,
    private val latestSaved: State<List<NarrationLine>?>,
    private val latestDeleted: State<List<String>>,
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
