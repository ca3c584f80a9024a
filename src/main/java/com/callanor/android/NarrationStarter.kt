package com.callanor.android

import android.content.Context
import com.callanor.core.AiOptions
import com.callanor.core.AiProjectState
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.WorkStatus
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NarrationStarter(
    private val context: Context,
    private val app: VoiceoverApplication,
    private val projectId: String,
    private val skip: Boolean,
    private val draft: androidx.compose.runtime.MutableState<AiOptions>,
    private val onDismiss: () -> Unit,
    private val nav: AppActions,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val starting: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend fun run() {
        // Only the failure is kept; success carries no value worth reading.
        val outcome = runCatching { startNarration(context, app, projectId, draft.value, skip) }.exceptionOrNull()
        // Cancellation (the sheet left) is passed on, not shown as a failure.
        if (outcome is CancellationException) throw outcome
        if (outcome == null) {
            // On success the sheet closes, then the project screen opens and analysis is queued.
            onDismiss()
            nav.navigate(Routes.project(projectId))
            nav.start(projectId, Stage.ANALYZE)
        } else {
            // The sheet stays open so the message is shown.
            error.value = outcome.message ?: "没能开始"
        }
        // Cleared on both paths so another start can be tried.
        starting.value = false
    }
}

/**
 * Starts a new generation of the project's script: a fresh generation id keys the new script and
 * scene sheet, the options and skip-speech choice are kept with it, and the task waits for
 * ANALYZE, which runs NarrationGenerator.
 */
internal suspend fun startNarration(
    context: Context,
    app: VoiceoverApplication,
    projectId: String,
    options: AiOptions,
    skip: Boolean,
) = withContext(Dispatchers.IO) {
    AiProjectFiles(app.store).saveState(projectId, AiProjectState(UUID.randomUUID().toString(), options, skip))
    UiPreferences(context).useStyle(options.styleId)
    app.store.updateTask(projectId, TaskState(Stage.ANALYZE, WorkStatus.WAITING))
    app.refresh()
}
