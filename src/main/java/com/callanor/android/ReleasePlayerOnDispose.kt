/*
 * Releases the ExoPlayer when the owning Compose effect leaves composition.
 */
package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ReleasePlayerOnDispose(private val audio: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = audio.release()
}
