/*
 * Releases the wrapped ExoPlayer when its Compose disposable effect is disposed.
 */
package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
