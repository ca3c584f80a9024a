package com.callanor.android

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Copies a finished video into the phone gallery, under Movies/CallaNor. */
object MediaSave {
    fun saveVideo(context: Context, file: File, displayName: String): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/CallaNor")
                // Hidden from other apps until the copy is complete.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            } else {
                // Before Android 10 the gallery entry names its file path directly.
                val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CallaNor")
                folder.mkdirs()
                put(MediaStore.Video.Media.DATA, File(folder, displayName).path)
            }
        }
        val uri = checkNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)) { "无法写入相册" }
        try {
            checkNotNull(resolver.openOutputStream(uri)) { "无法写入相册" }.use { output ->
                file.inputStream().use { it.copyTo(output) }
            }
        } catch (error: Exception) {
            // A half-written entry is removed, so the gallery never shows a broken video.
            resolver.delete(uri, null, null)
            throw error
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
        }
        return uri
    }
}
