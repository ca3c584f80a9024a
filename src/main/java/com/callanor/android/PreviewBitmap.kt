package com.callanor.android

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.callanor.core.ExportSettings
import java.io.File

/**
 * Renders one preview frame at [previewAtMs] with the current settings and [sampleText]
 * (or a placeholder caption when it is blank). Any failure returns null.
 */
suspend fun previewBitmap(
    source: File?,
    probe: VideoReencode.Probe,
    sampleText: String,
    previewAtMs: Long,
    settingsState: MutableState<ExportSettings>,
): Bitmap? = runCatching {
    // A null source throws here, and runCatching turns it into null like any render failure.
    val video = requireNotNull(source)
    // Whitespace-only text also counts as blank and gets the placeholder.
    renderPreview(video, probe, settingsState.value, sampleText.ifBlank { "旁白字幕会显示在这里" }, previewAtMs)
}.getOrNull()
