/*
 * Binds the app, project id, options and the edited-lines and export-settings states once, so
 * callers can render later just by invoking the object.
 */
package com.callanor.android

import androidx.compose.runtime.MutableState
import com.callanor.core.AiOptions
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationLine
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Exports the current lines to a video file.
 */
internal class ProjectScreenExportFile(
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions,
    private val edited: MutableState<List<NarrationLine>?>,
    private val exportSettings: MutableState<ExportSettings>,
) {
    /**
     * The result comes straight from projectScreenExported, and its failures propagate to the
     * caller unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): File = projectScreenExported(app, id, options, edited, exportSettings)
}
