package com.callanor.android

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.callanor.core.AiOptions
import com.callanor.core.NarrationLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plays one line's voiceover. */
internal class ProjectScreenPlayLine(
    private val audio: ExoPlayer,
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions?,
    private val line: NarrationLine,
) {
    /** Fails when the line has no voiceover for its current text and voice. */
    suspend fun play() {
        // The lookup runs on the IO dispatcher; a null result means there is no voiceover for this
        // text and voice, so it is thrown as an error.
        val file = withContext(Dispatchers.IO) { voicedLineFile(app, id, options, line) }
            ?: error("这句还没有当前文字和声音的配音")
        // setMediaItem replaces whatever the shared player held, so this line becomes the only
        // item.
        audio.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        // The player must be prepared before play() can start it.
        audio.prepare()
        audio.play()
    }
}
