package com.callanor.android

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Saves the rendered video to the phone gallery (Movies/CallaNor). */
internal class ProjectScreenSaveVideo(
    private val context: Context,
    private val file: File,
    private val baseName: String,
) {
    /** Returns the Uri from saveVideo(). */
    suspend operator fun invoke(scope: CoroutineScope): Uri =
        MediaSave.saveVideo(context, file, "${baseName}_解说.mp4")
}
