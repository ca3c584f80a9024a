/*
 * When invoked, passes every captured value to listen in that function's argument order, with
 * voice last. Being a class lets composables cache one instance per set of inputs.
 */
package com.callanor.android

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.callanor.core.AiOptions
import com.callanor.core.AliyunVoice
import kotlinx.coroutines.CoroutineScope

internal class VoiceSheetListenActionB(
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
