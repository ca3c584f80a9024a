/*
 * A callable object that forwards its captured voice, coroutine scope, both states, context,
 * options and player to listen when invoked. Keeping them in a class lets a caller remember one
 * instance per set of inputs.
 */
package com.callanor.android

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.callanor.core.AiOptions
import com.callanor.core.AliyunVoice
import kotlinx.coroutines.CoroutineScope

internal class VoiceSheetListenAction(
    private val voice: AliyunVoice,
    private val scope: CoroutineScope,
    private val previewError: MutableState<String?>,
    private val loadingPreview: MutableState<String?>,
    private val context: Context,
    private val options: AiOptions,
    private val player: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        listen(scope, previewError, loadingPreview, context, options, player, voice)
    }
}
