package com.callanor.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callanor.core.AiOptions
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the video (suspend, see ProjectScreenExportShareFile), then
 * hands the cached file to Android's share sheet.
 */
internal class ProjectScreenShareVideo(
    private val context: Context,
    private val baseName: String,
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions,
    private val edited: MutableState<List<NarrationLine>?>,
    private val exportSettings: MutableState<ExportSettings>,
) {
    /** Share name = baseName + _解说.mp4; the result is consumed by shareFile(). */
    suspend fun run() {
        // Rendering runs on IO. A failure propagates here, so shareFile is never reached.
        val file = withContext(Dispatchers.IO) {
            ProjectScreenExportShareFile(app, id, options, edited, exportSettings)(this)
        }
        // This runs back on the caller's context after the IO block. The name follows the same
        // pattern as the gallery save.
        shareFile(context, file, "${baseName}_解说.mp4", "video/mp4")
    }
}
