/*
 * Produces a small preview bitmap of a project's source video, caching it as a JPEG in the app
 * cache directory, and deletes a project's cached previews on request.
 */
package com.callanor.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever

import com.callanor.core.Project
import com.callanor.core.ProjectStore

import java.io.File
import java.io.FileOutputStream

object Thumbnails {
    fun load(context: Context, store: ProjectStore, project: Project): Bitmap? {
        if (project.sourceSha256.isBlank()) return null
        // Putting the first 12 characters of the source hash in the name means a changed source
        // misses the old cache file.
        val file = File(context.cacheDir, "thumbs/${project.id}-${project.sourceSha256.take(12)}.jpg")
        if (file.isFile) BitmapFactory.decodeFile(file.path)?.let { return it }
        val source = File(store.directory(project.id), project.sourceFile)
        val retriever = MediaMetadataRetriever()
        val bitmap = try {
            retriever.setDataSource(source.absolutePath)
            val width = 320
            // Keeps the source aspect at 320 pixels wide: a 1920x1080 project gives 1080*320/1920
            // = 180, then the height is clamped to 2..640.
            val height = if (project.width > 0) {
                (project.height * width / project.width).coerceIn(2, width * 2)
            } else 180
            retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)
        } catch (_: Exception) {
            null
        } finally {
            retriever.release()
        }
        bitmap ?: return null
        // A failed cache write is ignored and the decoded bitmap is still returned.
        runCatching {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        return bitmap
    }

    fun forget(context: Context, id: String) {
        // Deletes each cached file whose name starts with the id and a dash, covering every hash
        // variant for that project.
        File(context.cacheDir, "thumbs").listFiles()
            ?.filter { it.name.startsWith("$id-") }
            ?.forEach { it.delete() }
    }
}
