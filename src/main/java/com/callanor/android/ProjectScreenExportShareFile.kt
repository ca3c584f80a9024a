package com.callanor.android

import androidx.compose.runtime.MutableState
import com.callanor.core.AiOptions
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationLine
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Renders the video (suspend) and returns the produced cache File —
 * consumed by ShareVideo, which hands it to Android's share sheet.
 */
internal class ProjectScreenExportShareFile(
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions,
    private val edited: MutableState<List<NarrationLine>?>,
    private val exportSettings: MutableState<ExportSettings>,
) {
    /**
     * This body matches ProjectScreenExportFile. The states are passed as holders, so the values
     * are read when the export runs. Keep both in step.
     */
    suspend operator fun invoke(scope: CoroutineScope): File = projectScreenExported(app, id, options, edited, exportSettings)
}
