/*
 * Packages a play-one-line request as a no-argument function usable as a click handler, binding
 * the player, line, scope and error state up front.
 */
package com.callanor.android

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.callanor.core.AiOptions
import com.callanor.core.NarrationLine
import kotlinx.coroutines.CoroutineScope

/** Runs the play-one-line action through projectScreenWork. */
internal class ProjectScreenPlayLineAction(
    private val audio: ExoPlayer,
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions?,
    private val line: NarrationLine,
    private val scope: CoroutineScope,
    private val actionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A fresh ProjectScreenPlayLine is built on each call, and its play reference is handed
        // over uncalled, so projectScreenWork decides where it runs with scope and actionError.
        projectScreenWork(
            scope,
            actionError,
            ProjectScreenPlayLine(audio, app, id, options, line)::play
        )
    }
}
