package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases an ExoPlayer when the composable that holds it leaves composition. */
class PlayerReleaser(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition; the released player cannot be reused.
     */
    override fun dispose() = player.release()
}
