package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases an [ExoPlayer] when its disposable effect leaves composition. */
internal class ExoPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * Frees the player's resources; the player must not be used afterwards.
     */
    override fun dispose() = player.release()
}
