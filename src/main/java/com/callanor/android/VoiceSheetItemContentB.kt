/*
 * Builds the row for the voice at an index. Selection requires ttsProvider to be "aliyun" and
 * voice to match, and loading means loadingPreview holds this voice's id. Both actions are
 * remembered so AliyunVoiceItem receives stable callbacks.
 */
package com.callanor.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import com.callanor.core.AiOptions
import com.callanor.core.AliyunVoice
import com.callanor.core.TtsProviders
import kotlinx.coroutines.CoroutineScope

private class VoiceSheetItemContentB(
    private val items: List<AliyunVoice>,
    private val options: AiOptions,
    private val scope: CoroutineScope,
    private val context: Context,
    private val player: ExoPlayer,
    private val onChange: (AiOptions) -> Unit,
    private val loadingPreview: MutableState<String?>,
    private val previewError: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val voice = items[index]
        val isSelected = options.ttsProvider == TtsProviders.ALIYUN && options.voice == voice.id
        // Reading loadingPreview.value here subscribes the row, so it recomposes when the loading
        // id changes.
        val isLoading = loadingPreview.value == voice.id
        // The LazyItemScope parameter shadows the field, so this.scope selects the CoroutineScope.
        // The action is rebuilt whenever one of these keys changes.
        val onPreview = remember(this.scope, context, options, player, voice) {
            VoiceSheetListenActionB(voice, this.scope, previewError, loadingPreview, context, options, player)
        }
        val onSelect = remember(player, onChange, voice, options) {
            VoiceSheetSelectActionB(player, onChange, voice, options)
        }
        AliyunVoiceItem(voice, isSelected, isLoading, onPreview, onSelect)
    }
}
