/*
 * Collects the project list, readiness, active project and task progress from the application as
 * Compose state, and rereads the list on each return to the foreground once startup recovery is
 * done. Picking a video runs ImportProjectTask, and the start sheet opens when that project's
 * import stage reports completed. Each list row comes from a remembered ProjectItemContent.
 * Interrupted or failed projects that are not the active one get continue or retry buttons, and
 * projects stopped by the system also get shortcuts to system settings. ProjectRow loads its
 * thumbnail and summary off the main thread and chooses its status line and colour.
 */
package com.callanor.android

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.callanor.core.Project
import com.callanor.core.Stage
import com.callanor.core.WorkStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页：选视频新建解说，下面是项目列表；中断或失败的项目在这里继续 / 重试。 */
@Composable
fun HomeScreen(app: VoiceoverApplication, actions: AppActions) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 列表和行内容读同一份值：状态在组合与测量之间变了，数目和行也不会对不上。
    val projects = app.projects.collectAsState().value
    val ready by app.ready.collectAsState()
    // Kept as State objects rather than unwrapped with by, so they can be passed into
    // ProjectItemContent and read there at the moment a row draws.
    val active = app.activeProject.collectAsState()
    val progress = app.taskProgress.collectAsState()
    // The project just picked; its start sheet opens once its import completes.
    val newProject = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so an import error is lost when the activity is recreated, while newProject
    // survives through rememberSaveable.
    val importError = remember { mutableStateOf<String?>(null) }
    // ResumeCollector is handed this counter, and any change to the counter restarts the refresh
    // effect below.
    val resumes = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) { lifecycle.currentStateFlow.collect(ResumeCollector(resumes)) }
    // 每次回到前台都重读项目列表；启动时的恢复完成之前不读，免得盖掉恢复结果。
    LaunchedEffect(ready, resumes.intValue) { if (ready) withContext(Dispatchers.IO) { app.refresh() } }
    // OpenDocument, because ImportProjectTask keeps a persistable read permission on the picked uri.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            importError.value = null
            // ImportProjectTask receives both newProject and importError, and this scope is
            // cancelled when HomeScreen leaves composition.
            scope.launch { ImportProjectTask(context, uri, actions, app, newProject, importError).run() }
        }
    }
    // Only a completed IMPORT stage opens the sheet, so a running or failed import leaves
    // newProject set but shows nothing. Dismissing the sheet clears newProject so it does not
    // reopen on the next recomposition.
    val imported = projects.firstOrNull { it.id == newProject.value }
    if (imported != null && imported.task.stage == Stage.IMPORT && imported.task.status == WorkStatus.COMPLETED) {
        NarrationStartSheet(app, imported.id, actions) { newProject.value = null }
    }
    // Rebuilt only when the list instance, app or actions change. The active project and progress
    // are not keys because they are read through their State objects.
    val rowContent = remember(projects, app, actions) { ProjectItemContent(projects, app, actions, active, progress) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = { actions.navigate(Routes.SETTINGS) }, content = settingsIconLabel)
        }
        Button(
            onClick = { picker.launch(arrayOf("video/*")) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            content = newNarrationLabel,
        )
        importError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        }
        // The empty-list text below also waits for ready, so no "no projects" message flashes
        // before recovery finishes.
        if (!ready) LinearProgressIndicator(Modifier.fillMaxWidth().padding(20.dp))
        LazyColumn(Modifier.weight(1f)) {
            item(content = projectsSectionLabel)
            if (ready && projects.isEmpty()) item(content = emptyProjectsText)
            // Keying by project id keeps each item's state attached to its project when the list
            // order changes.
            items(projects.size, key = { projects[it].id }) { index ->
                rowContent(this, index)
                val project = projects[index]
                val status = project.task.status
                // The active project never shows these buttons, even when its stored status is
                // INTERRUPTED or FAILED.
                if (project.id != active.value && (status == WorkStatus.INTERRUPTED || status == WorkStatus.FAILED)) {
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        // The service runs one project at a time, so another start waits until it is free.
                        TextButton(
                            onClick = { actions.start(project.id, resumeStage(project)) },
                            enabled = active.value == null,
                            content = if (status == WorkStatus.FAILED) retryLabel else continueLabel,
                        )
                        // 不是用户暂停而是被系统停掉的：引导放开后台和省电限制。
                        if (status == WorkStatus.INTERRUPTED && project.task.message != ProjectTaskService.PAUSED_MESSAGE) {
                            // Opens this app's own details page, found through a package: uri
                            // built from the package name.
                            TextButton(
                                onClick = {
                                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
                                },
                                content = appSettingsLabel,
                            )
                            // This action opens the system list of battery optimisation settings
                            // rather than a request for this app alone.
                            TextButton(
                                onClick = { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) },
                                content = batterySettingsLabel,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One project in the home list: thumbnail, name, date and length, and where it stands. */
@Composable
fun ProjectRow(app: VoiceoverApplication, project: Project, progress: String?, onClick: () -> Unit) {
    val context = LocalContext.current
    // Both read the disk, so they load on the IO dispatcher and again whenever the project changes.
    val thumbnail by produceState<Bitmap?>(null, project) {
        // A null result leaves the surfaceVariant background of the box visible.
        value = withContext(Dispatchers.IO) { Thumbnails.load(context, app.store, project) }
    }
    val summary by produceState("", project) {
        value = withContext(Dispatchers.IO) { ProjectInspector.listSummary(context, app.store, project) }
    }
    val stopped = project.task.status == WorkStatus.INTERRUPTED || project.task.status == WorkStatus.FAILED
    // A stopped task shows its stage, its message and the last progress the service wrote.
    val line = progress ?: if (stopped) {
        listOfNotNull("${stageLabel(project.task.stage)}：${project.task.message ?: "未完成"}", TaskProgressMemory.last(context, project.id))
            .joinToString(" · ")
    } else summary
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 96 by 54 dp is 16:9, and ContentScale.Crop fills the box by cutting off any overflow of
        // thumbnails with other proportions.
        Box(Modifier.size(96.dp, 54.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
            thumbnail?.let {
                Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(project.displayName, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A durationMs of 0 or less leaves only the date, with no trailing separator.
            Text(
                listOfNotNull(formatDate(project.updatedAt), project.durationMs.takeIf { it > 0 }?.let(::formatDuration)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = when {
                    // An interrupted project with no live progress falls through to
                    // onSurfaceVariant. Only FAILED uses the error colour.
                    progress != null -> MaterialTheme.colorScheme.primary
                    project.task.status == WorkStatus.FAILED -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
    }
}
