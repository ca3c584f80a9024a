/*
 * Deletes a project while it holds the app's active-project slot, marking it deleted at once and
 * undoing that flag if a storage step fails, then refreshes off the main thread and notifies.
 */
package com.callanor.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteProject(
    app: VoiceoverApplication,
    id: String,
    nav: AppActions,
    deleted: MutableState<Boolean>,
    context: Context,
) {
    // Throws IllegalStateException if any project already holds the slot.
    check(app.activeProject.compareAndSet(null, id)) {
        "\u6709\u4efb\u52a1\u6b63\u5728\u8fd0\u884c\uff0c\u5b8c\u6210\u6216\u6682\u505c\u540e\u518d\u5220\u9664"
    }
    try {
        try {
            deleted.value = true
            withContext(Dispatchers.IO) {
                app.store.delete(id)
                Thumbnails.forget(context, id)
                TaskProgressMemory.clear(context, id)
            }
        } catch (error: Exception) {
            deleted.value = false
            throw error
        }
    } finally {
        // Clears the slot only if it still holds this id.
        app.activeProject.compareAndSet(id, null)
    }
    withContext(Dispatchers.IO) { app.refresh() }
    nav.notify("\u5df2\u5220\u9664")
}
