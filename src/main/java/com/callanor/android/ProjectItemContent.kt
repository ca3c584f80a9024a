package com.callanor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.callanor.core.Project

/** Row content for one project in the home screen's project list. */
internal class ProjectItemContent(
    private val items: List<Project>,
    private val app: VoiceoverApplication,
    private val nav: AppActions,
    private val active: androidx.compose.runtime.State<String?>,
    private val progress: androidx.compose.runtime.State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val project = items[index]
        val selected = project.id == active.value
        // Keyed on nav and project, so the click lambda is rebuilt only when either changes.
        val onClick = remember(nav, project) { { nav.navigate(Routes.project(project.id)) } }
        // Only the active project's row gets progress text; every other row gets null.
        ProjectRow(
            app,
            project,
            // Blank progress text falls back to the localized stage name.
            progress.value.orEmpty().ifBlank { stageLabel(project.task.stage) }.takeIf { selected },
            onClick,
        )
    }
}
