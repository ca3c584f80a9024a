/*
 * Exports the project, then copies the result into the gallery, each step on the IO dispatcher,
 * notifying on success and always resetting savingGallery.
 */
package com.callanor.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callanor.core.AiOptions
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SaveToGallery: export to cache, then copy into the gallery (Movies/CallaNor).
 */
internal class ProjectScreenSaveToGallery(
    private val nav: AppActions,
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions,
    private val edited: MutableState<List<NarrationLine>?>,
    private val exportSettings: MutableState<ExportSettings>,
    private val context: Context,
    private val baseName: String,
    private val savingGallery: MutableState<Boolean>,
) {
    /** MediaSave.saveVideo() returns an Uri — the result is discarded. */
    suspend fun run() {
        try {
            // If rendering throws, the copy and the notice are skipped, and the exception
            // propagates after the finally block.
            val file = withContext(Dispatchers.IO) {
                ProjectScreenExportFile(app, id, options, edited, exportSettings)(this)
            }
            // Runs only once the export has produced the file.
            withContext(Dispatchers.IO) {
                ProjectScreenSaveVideo(context, file, baseName)(this)
            }
            nav.notify("已保存到相册（Movies/CallaNor）")
        } finally {
            // Placed in finally, so the flag clears on success, failure or cancellation.
            savingGallery.value = false
        }
    }
}
