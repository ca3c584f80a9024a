/*
 * Builds an SRT subtitle file from the edited narration lines on the IO dispatcher, reusing a
 * stored export when one matches, then passes it to shareFile with a suffixed display name and the
 * SubRip MIME type.
 */
package com.callanor.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.callanor.core.AiData
import com.callanor.core.AiOptions
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine
import com.callanor.core.ProjectStore
import com.callanor.core.Timeline

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareSrt(
    context: Context,
    baseName: String,
    app: VoiceoverApplication,
    id: String,
    options: AiOptions?,
    edited: MutableState<List<NarrationLine>?>
) {
    val file = withContext(Dispatchers.IO) {
        // Throws if the edited lines or the options are null, so the caller must have both loaded
        // before sharing.
        val document = NarrationDocument(requireNotNull(edited.value))
        // Reuse a stored export when one matches the current script and options.
        val reusable = app.store.reusableArtifact(id, "narration-srt", AiData.exportKey(document, requireNotNull(options)))
        // Without a match, the SRT is written into the project directory under one fixed name, so
        // every fresh export reuses the same path.
        reusable ?: app.store.directory(id).let { directory ->
            File(directory, "narration-share.srt").also { target ->
                ProjectStore.atomicWrite(target, Timeline.srt(document.lines).toByteArray())
            }
        }
    }
    shareFile(context, file, "${baseName}_解说.srt", "application/x-subrip")
}
