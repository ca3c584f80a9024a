/*
 * Writes only the voice-related fields of the picked options into the project state on the IO
 * dispatcher, then increments the reload counter after the write returns.
 */
package com.callanor.android

import androidx.compose.runtime.MutableIntState

import com.callanor.core.AiOptions
import com.callanor.core.AiProjectState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVoiceAndReload(
    files: AiProjectFiles,
    id: String,
    state: AiProjectState,
    picked: AiOptions,
    reload: MutableIntState,
) {
    withContext(Dispatchers.IO) {
        // All other options and state fields are kept from the current state.
        files.saveState(
            id,
            state.copy(
                options = state.options.copy(
                    voice = picked.voice,
                    ttsProvider = picked.ttsProvider,
                    elevenVoiceId = picked.elevenVoiceId,
                    elevenVoiceName = picked.elevenVoiceName,
                ),
            ),
        )
    }
    reload.intValue++
}
