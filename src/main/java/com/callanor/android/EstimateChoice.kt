package com.callanor.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callanor.core.ExportSettings
import java.io.File

/**
 * Runs [VideoReencode.choose] for the current export settings, using a sample file
 * in the cache directory.
 */
suspend fun estimateChoice(
    context: Context,
    source: File?,
    probe: VideoReencode.Probe,
    settingsState: MutableState<ExportSettings>,
): VideoReencode.Choice {
    // A null source throws IllegalArgumentException here, so callers must catch it.
    val video = requireNotNull(source)
    // Settings are read once; later edits don't affect this estimate.
    return VideoReencode.choose(
        context, video, probe, settingsState.value, File(context.cacheDir, "size-sample"),
    )
}
