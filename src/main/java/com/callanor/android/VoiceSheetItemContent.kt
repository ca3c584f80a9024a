/*
 * Renders one row of a voice list. It reads the voice at an index and derives a selected flag from
 * options and a loading flag from the shared loadingPreview state. It then hands AliyunVoiceItem
 * two remembered action objects: one calls listen for the voice, and one stops the player and
 * reports the choice.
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

internal class VoiceSheetItemContent(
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
        // Both parts must match, so a voice whose id equals options.voice is still unselected
        // while ttsProvider holds another value.
        val isSelected = options.ttsProvider == TtsProviders.ALIYUN && options.voice == voice.id
        val isLoading = loadingPreview.value == voice.id
        // this.scope is the CoroutineScope field, because the LazyItemScope parameter shadows it.
        val onPreview = remember(this.scope, context, options, player, voice) {
            VoiceSheetListenAction(voice, this.scope, previewError, loadingPreview, context, options, player)
        }
        val onSelect = remember(player, onChange, voice, options) {
            VoiceSheetSelectAction(player, onChange, voice, options)
        }
        AliyunVoiceItem(voice, isSelected, isLoading, onPreview, onSelect)
    }
}
