package com.callanor.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps read access to the picked media, imports it as a project and queues its import task. */
internal class ImportProjectTask(
    private val context: Context,
    private val uri: Uri,
    private val nav: AppActions,
    private val app: VoiceoverApplication,
    private val newProject: androidx.compose.runtime.MutableState<String?>,
    private val importError: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun run() {
        try {
            // Taken first so read access outlives this process; if it throws, nothing is imported.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val project = withContext(Dispatchers.IO) {
                // Store work and the refresh run on the IO dispatcher, before the import task is
                // queued.
                MediaImport(context, app.store).create(uri).also { app.refresh() }
            }
            nav.start(project.id, com.callanor.core.Stage.IMPORT)
            newProject.value = project.id
        } catch (failure: Throwable) {
            // Any failure, including the permission call, ends here; an error without a message
            // gets a fixed text. Cancellation (the screen left) is passed on.
            if (failure is CancellationException) throw failure
            importError.value = failure.message ?: "导入失败"
        }
    }
}
