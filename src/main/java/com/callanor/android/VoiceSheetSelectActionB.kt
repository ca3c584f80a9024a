/*
 * Stops playback before calling onChange, passing options.copy with voice replaced by voice.id and
 * ttsProvider by "aliyun".
 */
package com.callanor.android

import androidx.media3.exoplayer.ExoPlayer
import com.callanor.core.AiOptions
import com.callanor.core.AliyunVoice
import com.callanor.core.TtsProviders

internal class VoiceSheetSelectActionB(
    private val player: ExoPlayer,
    private val onChange: (AiOptions) -> Unit,
    private val voice: AliyunVoice,
    private val options: AiOptions,
) : () -> Unit {
    override fun invoke() {
        player.stop()
        onChange(options.copy(voice = voice.id, ttsProvider = TtsProviders.ALIYUN))
    }
}
