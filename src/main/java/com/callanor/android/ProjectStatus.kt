/*
 * Asks the inspector for a project's status, using the application's store and the current export
 * settings.
 */
package com.callanor.android

import androidx.compose.runtime.MutableState
import com.callanor.core.AiOptions
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationLine

/**
 * 查询项目状态；查询中抛出的任何异常都按无状态处理，返回 null。
 */
internal fun projectStatus(
    app: VoiceoverApplication,
    id: String,
    lines: List<NarrationLine>,
    options: AiOptions,
    exportSettings: MutableState<ExportSettings>,
): ProjectInspector.Status? = runCatching {
    // The settings value is read once, so the status reflects the settings at call time.
    ProjectInspector.status(app.store, id, lines, options, exportSettings.value)
}.getOrNull()
