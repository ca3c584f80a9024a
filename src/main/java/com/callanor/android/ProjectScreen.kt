/*
 * Shows and drives one project, found by id in app.projects. The project's state and script are
 * loaded off the main thread, and effective AI options are derived from them. Two copies of the
 * lines are kept: saved, which came from disk, and edited, the working copy. A status is
 * recomputed on the IO dispatcher whenever the lines, options, export settings or project change,
 * and that status decides which rows and action buttons appear. Every user action runs through
 * projectScreenWork, so a failure ends in the actionError dialog. Lifecycle observers pause both
 * players on ON_PAUSE and hand the edits to flushInBackground on ON_STOP.
 */
package com.callanor.android

import android.net.Uri
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.callanor.core.AiOptions
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine
import com.callanor.core.Project
import com.callanor.core.Stage
import com.callanor.core.WorkStatus
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One project: its video, the task in progress, how the script is written, voiced and exported,
 * the lines to edit, and what can be done with the result.
 */
@Composable
fun ProjectScreen(app: VoiceoverApplication, id: String, actions: AppActions) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { AiProjectFiles(app.store) }
    val projects by app.projects.collectAsState()
    val active by app.activeProject.collectAsState()
    val progress by app.taskProgress.collectAsState()
    // This is null while the list holds no project with this id, for example after a delete. The
    // top bar then shows an empty title, the More button is disabled, and nothing below the top
    // bar is drawn.
    val project = projects.firstOrNull { it.id == id }
    // Bumped after the voice is saved, so the state is read again.
    val reload = remember { mutableIntStateOf(0) }
    // Reloads when the project object changes or reload is incremented. If project becomes null,
    // the producer sets nothing and the last loaded value stays.
    val loaded by produceState<Loaded?>(null, project, reload.intValue) {
        if (project != null) value = withContext(Dispatchers.IO) { readProject(files, id, project) }
    }
    val state = loaded?.state
    val script = loaded?.script
    // Recomputed only when state changes, so a preference changed elsewhere is picked up at the
    // next state reload. It is null until the first load finishes.
    val options = remember(state) { state?.let { ProjectInspector.effectiveOptions(it, AiPreferences(context).options()) } }
    // Read from preferences once for the life of this composition. After that it changes only
    // through the export sheet's onSaved.
    val exportSettings = remember { mutableStateOf(ExportPreferences(context).settings()) }
    val edited = remember { mutableStateOf<List<NarrationLine>?>(null) }
    val saved = remember { mutableStateOf<List<NarrationLine>?>(null) }
    val deleted = remember { mutableStateOf(false) }
    // Comparing with saved rather than edited matters. A reload that returns the same lines as
    // before keeps the user's unsaved edits, while a script whose lines differ replaces them.
    LaunchedEffect(script) {
        // A newly generated or saved script becomes the working copy.
        if (script != null && script.lines != saved.value) {
            saved.value = script.lines
            edited.value = script.lines
        }
    }
    val lines = edited.value
    // The value is null while lines or options are missing, and ProjectActions shows that as a
    // disabled checking button. The export settings holder itself is passed to projectStatus, but
    // its value is one of the keys, so a new value restarts the computation.
    val statusState = produceState<ProjectInspector.Status?>(null, lines, options, exportSettings.value, project) {
        value = if (lines == null || options == null) null
            else withContext(Dispatchers.IO) { projectStatus(app, id, lines, options, exportSettings) }
    }
    val status = statusState.value

    // The video player is bound to the surface in ProjectVideo. A separate player, audio, is
    // created for line previews, so previewing a line does not replace the loaded video.
    val player = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) { ExoPlayerDisposable(player) }
    val audio = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(audio) { ReleasePlayerOnDispose(audio) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Nothing keeps playing once the app is in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                player.pause()
                audio.pause()
            }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }
    // The observer is registered once per lifecycle owner. Reading through these holders gives it
    // the latest edited and saved lists instead of the ones captured when it was created.
    val latestEdited = rememberUpdatedState(edited.value)
    val latestSaved = rememberUpdatedState(saved.value)
    DisposableEffect(owner) {
        // Edits are saved when the app goes to the background and when the screen closes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) flushInBackground(latestEdited, latestSaved, deleted, files, id, app)
        }
        owner.lifecycle.addObserver(observer)
        // The same values are passed to the dispose object, so that path has the same inputs as
        // the ON_STOP flush.
        FlushEditsOnDispose(owner, observer, latestEdited, latestSaved, deleted, files, id, app)
    }

    val expandedLine = remember { mutableStateOf<Int?>(null) }
    val showExport = remember { mutableStateOf(false) }
    // ProjectVideo seeks the player each time this holds a new Seek, which wraps a position in
    // milliseconds.
    val seek = remember { mutableStateOf(Seek(0)) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val savingGallery = remember { mutableStateOf(false) }
    var onlyYellow by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var confirmRegenerate by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var startSheet by remember { mutableStateOf(false) }
    var voiceSheet by remember { mutableStateOf(false) }
    var exportSheet by remember { mutableStateOf(false) }
    // busy locks only this project's line rows. Most other buttons check active != null, which
    // locks them while any project runs.
    val busy = active == id
    // The source video inside the project's directory, or null when the project is not in the
    // list.
    val source = project?.let { File(app.store.directory(id), it.sourceFile) }
    val baseName = project?.displayName.orEmpty()

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            TextButton(onClick = actions.back, content = ProjectScreenLabels.backArrowText)
            Text(
                project?.displayName.orEmpty(),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Box {
                TextButton(onClick = { menu = true }, enabled = project != null, content = ProjectScreenLabels.moreText)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = ProjectScreenLabels.regenerateSameStyleText,
                        onClick = { menu = false; confirmRegenerate = true },
                        enabled = active == null && project?.sourceSha256?.isNotBlank() == true,
                    )
                    DropdownMenuItem(
                        text = ProjectScreenLabels.deleteProjectText,
                        onClick = { menu = false; confirmDelete = true },
                        enabled = active == null,
                    )
                }
            }
        }
        if (project != null) {
            LazyColumn(Modifier.weight(1f)) {
                // A blank sourceSha256 means the video is not copied yet, so a notice replaces the
                // player.
                if (project.sourceSha256.isBlank()) {
                    item(content = ProjectScreenLabels.videoNotCopiedItem)
                } else {
                    // With the 成片 toggle on, the current export is played instead of the source.
                    item { ProjectVideo(player, if (showExport.value) status?.exported else source, project, showExport, status?.exported != null, seek) }
                }
                item { ProjectTaskBar(project, active, progress, actions) }
                item(content = ProjectScreenLabels.scriptSectionLabel)
                item {
                    // Before state loads, the style label falls back to the stored preferences.
                    SettingRow("文风", styleLabel(options ?: AiPreferences(context).options()), null) {
                        TextButton(
                            onClick = { startSheet = true },
                            enabled = active == null && project.sourceSha256.isNotBlank(),
                            content = ProjectScreenLabels.rewriteWithStyleText,
                        )
                    }
                    // The voice and export rows need the effective options, so they appear only
                    // after the project state has loaded.
                    if (options != null) {
                        SettingRow("声音", voiceLabel(options), { voiceSheet = true })
                        SettingRow("导出画面", exportLabel(exportSettings.value), { exportSheet = true })
                    }
                    loaded?.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 20.dp)) }
                }
                if (script == null || lines == null) {
                    item(content = ProjectScreenLabels.scriptNotGeneratedItem)
                } else {
                    item {
                        FilterChip(
                            selected = onlyYellow,
                            onClick = { onlyYellow = !onlyYellow },
                            label = ProjectScreenLabels.onlyYellowText,
                            modifier = Modifier.padding(horizontal = 20.dp),
                        )
                    }
                    val shown = lines.withIndex().filter { !onlyYellow || it.value.problems.isNotEmpty() }
                    // Rows are keyed by line id so they keep their identity when the filter
                    // toggles. LazyColumn requires these ids to be unique.
                    items(shown.size, key = { shown[it].value.id }) { index ->
                        LineItemContent(
                            shown, busy, script, status?.exported, scope, app, id, options, audio, statusState,
                            expandedLine, edited, showExport, seek, actionError,
                        ).invoke(this, index)
                    }
                }
            }
            if (script != null && options != null) {
                ProjectActions(
                    status, active != null, savingGallery.value,
                    onVoice = {
                        projectScreenWork(scope, actionError) {
                            // The edited lines are handed to voiceAndExport on the IO dispatcher
                            // first, and only then does the task start at the VOICE stage.
                            withContext(Dispatchers.IO) { voiceAndExport(edited.value, files, id, context, app) }
                            actions.start(id, Stage.VOICE)
                        }
                    },
                    onSaveGallery = {
                        savingGallery.value = true
                        projectScreenWork(scope, actionError) {
                            ProjectScreenSaveToGallery(actions, app, id, options, edited, exportSettings, context, baseName, savingGallery).run()
                        }
                    },
                    onShareVideo = {
                        projectScreenWork(scope, actionError) {
                            ProjectScreenShareVideo(context, baseName, app, id, options, edited, exportSettings).run()
                        }
                    },
                    onSrt = { projectScreenWork(scope, actionError) { shareSrt(context, baseName, app, id, options, edited) } },
                )
            }
        }
    }

    if (confirmRegenerate) {
        AlertDialog(
            onDismissRequest = { confirmRegenerate = false },
            title = ProjectScreenLabels.regenerateText,
            text = { Text("重新写一稿会替换现在的解说稿和改动。") },
            confirmButton = {
                TextButton(
                    onClick = { confirmRegenerate = false; startSheet = true },
                    content = ProjectScreenLabels.regenerateTextButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmRegenerate = false }, content = ProjectScreenLabels.cancelTextButtonText)
            },
        )
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = ProjectScreenLabels.deleteConfirmText,
            text = { Text("视频、解说稿和配音都会删除，不能恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        projectScreenWork(scope, actionError) {
                            // The delete runs first and navigation back follows. If the delete
                            // throws, the screen stays open and the error dialog shows.
                            deleteProject(app, id, actions, deleted, context)
                            actions.back()
                        }
                    },
                    content = ProjectScreenLabels.deleteButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = ProjectScreenLabels.cancelText) },
        )
    }
    // Shows any failure from projectScreenWork; dismissing it clears the message.
    actionError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { actionError.value = null },
            confirmButton = { TextButton(onClick = { actionError.value = null }, content = gotItButtonText) },
            text = { Text(message) },
        )
    }
    if (startSheet) NarrationStartSheet(app, id, actions) { startSheet = false }
    if (voiceSheet && state != null && options != null) {
        VoiceSheet(
            options,
            onChange = { picked -> projectScreenWork(scope, actionError) { saveVoiceAndReload(files, id, state, picked, reload) } },
            onDismiss = { voiceSheet = false },
        )
    }
    if (exportSheet) {
        // The first line with text supplies the export preview's sample text and its start time.
        // With no such line, the preview gets an empty string and 0.
        val sample = lines?.firstOrNull { it.text.isNotBlank() }
        ExportOptionsSheet(
            source,
            sample?.text.orEmpty(),
            sample?.startMs ?: 0L,
            onDismiss = { exportSheet = false },
            onSaved = { exportSettings.value = it; exportSheet = false },
        )
    }
}

/** Runs one of the screen's actions, and shows its failure. */
internal fun projectScreenWork(scope: CoroutineScope, actionError: MutableState<String?>, work: suspend () -> Unit) {
    // The work runs on the screen's scope, so leaving the screen cancels it.
    scope.launch {
        try {
            work()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine without showing an error.
            throw error
        } catch (error: Exception) {
            // Any other Exception shows its message, or 操作失败 when the message is null. Throwables
            // that are not Exceptions are not caught here.
            actionError.value = error.message ?: "操作失败"
        }
    }
}

/** The export that is current for the edited lines, options and settings. */
internal fun projectScreenExported(
    app: VoiceoverApplication,
    id: String,
    options: AiOptions,
    edited: MutableState<List<NarrationLine>?>,
    exportSettings: MutableState<ExportSettings>,
): File = ProjectInspector.exportedVideo(
    app.store, id, NarrationDocument(requireNotNull(edited.value)), options, exportSettings.value,
) ?: error("稿件或导出选项已改，请先重新导出")

/** The video, either the source (原片) or the current export (成片); a tap plays or pauses it. */
@Composable
private fun ProjectVideo(
    player: ExoPlayer,
    file: File?,
    project: Project,
    showExport: MutableState<Boolean>,
    hasExport: Boolean,
    seek: State<Seek>,
) {
    // A new file is loaded and prepared but not started; playback begins only on a tap.
    LaunchedEffect(file) {
        if (file != null) {
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            player.prepare()
        }
    }
    LaunchedEffect(seek.value) { player.seekTo(seek.value.ms) }
    // For example, a 1080 by 1920 video gives 0.5625. A zero or negative dimension falls back to
    // 16:9.
    val ratio = if (project.width > 0 && project.height > 0) project.width.toFloat() / project.height else 16f / 9f
    Box(Modifier.fillMaxWidth().background(Color.Black), contentAlignment = Alignment.Center) {
        // Height is capped at 320.dp, so a 0.5625 portrait clip ends up 180.dp wide.
        Box(Modifier.heightIn(max = 320.dp).aspectRatio(ratio)) {
            // The factory runs once, creating the surface and binding it to the player.
            AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
            // A transparent box over the surface catches taps and toggles play and pause.
            Box(Modifier.matchParentSize().clickable { if (player.isPlaying) player.pause() else player.play() })
        }
    }
    SingleChoiceSegmentedButtonRow(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        SegmentedButton(
            selected = !showExport.value,
            onClick = { showExport.value = false },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            icon = ProjectScreenLabels.originalIcon,
            label = ProjectScreenLabels.originalLabel,
        )
        // The 成片 button stays disabled until an export exists.
        SegmentedButton(
            selected = showExport.value,
            onClick = { showExport.value = true },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            enabled = hasExport,
            icon = ProjectScreenLabels.finalIcon,
            label = ProjectScreenLabels.finalLabel,
        )
    }
}

/** The task: its progress and pause while it runs, continue or retry once it stopped. */
@Composable
private fun ProjectTaskBar(project: Project, active: String?, progress: String, actions: AppActions) {
    val task = project.task
    // Failed, interrupted and waiting tasks count as stopped. So does any task that is not running
    // while the video has not been copied. For example, a task that is done but whose video has a
    // blank hash still gets a resume button.
    val stopped = task.status == WorkStatus.FAILED || task.status == WorkStatus.INTERRUPTED ||
        task.status == WorkStatus.WAITING || (project.sourceSha256.isBlank() && task.status != WorkStatus.RUNNING)
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // While this project runs, the progress text is shown; a blank progress falls back to the
        // stage's label.
        if (active == project.id) {
            Text(progress.ifBlank { stageLabel(task.stage) })
            LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedButton(onClick = actions.pause, content = ProjectScreenLabels.pauseKeepProgressText)
        } else if (stopped) {
            task.message?.let {
                Text(it, color = if (task.status == WorkStatus.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // While another project runs, a disabled notice replaces the resume buttons.
            if (active != null) {
                OutlinedButton(onClick = {}, enabled = false, content = ProjectScreenLabels.otherProjectBusyText)
            } else {
                val stage = resumeStage(project)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { actions.start(project.id, stage) },
                        content = when {
                            task.status == WorkStatus.FAILED -> ProjectScreenLabels.retryText
                            stage == Stage.IMPORT -> ProjectScreenLabels.continueImportText
                            stage == Stage.VOICE || stage == Stage.EXPORT -> ProjectScreenLabels.reExportText
                            else -> ProjectScreenLabels.continueGenerateText
                        },
                    )
                    // A missing key is named in the message; the keys page is one tap away.
                    if (task.message?.contains("Key") == true) {
                        TextButton(onClick = { actions.navigate(Routes.KEYS) }, content = ProjectScreenLabels.fillKeyText)
                    }
                }
            }
        }
    }
}

/** What the status allows: voice and export, export again, or save and share the result. */
@Composable
private fun ProjectActions(
    status: ProjectInspector.Status?,
    locked: Boolean,
    savingGallery: Boolean,
    onVoice: () -> Unit,
    onSaveGallery: () -> Unit,
    onShareVideo: () -> Unit,
    onSrt: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        // No status yet means the checks are still running, so only a disabled placeholder shows.
        if (status == null) {
            OutlinedButton(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth(), content = ProjectScreenLabels.checkingText)
        } else if (status.exported != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save and share are locked while any task runs, and save also while a save is in
                // progress. SRT is never locked.
                Button(onClick = onSaveGallery, enabled = !locked && !savingGallery, modifier = Modifier.weight(1f)) {
                    Text(if (savingGallery) "正在保存…" else "保存到相册")
                }
                OutlinedButton(onClick = onShareVideo, enabled = !locked, content = ProjectScreenLabels.shareVideoText)
                OutlinedButton(onClick = onSrt, content = ProjectScreenLabels.srtText)
            }
        } else {
            // The two notes are joined with a dot. For example, a project that was exported, with
            // lines changed and three lines voiced before but now missing, shows 稿件已改，需重新导出 · 3
            // 句要重新配音.
            val note = listOfNotNull(
                if (!status.everExported) null
                else if (status.onlyOptionsChanged) "导出选项已改，需重新导出" else "稿件已改，需重新导出",
                if (status.everVoiced && status.missing > 0) "${status.missing} 句要重新配音" else null,
            ).joinToString(" · ")
            if (note.isNotEmpty()) {
                Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = onVoice,
                    enabled = !locked,
                    modifier = Modifier.weight(1f),
                    content = if (status.everExported) ProjectScreenLabels.reExportButtonText
                        else ProjectScreenLabels.voiceOverAndExportText,
                )
                OutlinedButton(onClick = onSrt, content = ProjectScreenLabels.srtText)
            }
        }
    }
}

/**
 * Row content for one narration line. It holds the screen's state holders, so each row reads their
 * current values when it composes.
 */
private class LineItemContent(
    private val items: List<IndexedValue<NarrationLine>>,
    private val busy: Boolean,
    private val script: NarrationDocument,
    private val exportedFile: File?,
    private val scope: CoroutineScope,
    private val app: VoiceoverApplication,
    private val id: String,
    private val options: AiOptions?,
    private val audio: ExoPlayer,
    private val statusState: State<ProjectInspector.Status?>,
    private val expandedLineState: MutableState<Int?>,
    private val editedState: MutableState<List<NarrationLine>?>,
    private val showExportState: MutableState<Boolean>,
    private val seekState: MutableState<Seek>,
    private val actionErrorState: MutableState<String?>
) {
    /**
     * Called with each row's position within items, not with the line's index in the full list.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val indexedLine = items[index]
        val line = indexedLine.value
        // Rows are disabled only while this project's own task runs.
        val enabled = !busy
        // With no status loaded, a line is neither generated nor editable, so rows stay
        // read-only until status arrives.
        val generated = statusState.value?.voiced?.contains(line.id) == true
        // Editing opens only after the project has been voiced at least once.
        val editable = statusState.value?.everVoiced == true
        // expandedLineState holds a line id, not a row position.
        val expanded = expandedLineState.value == line.id
        // Each callback is cached and rebuilt only when a value it captures changes, so
        // LineEditor does not get a new lambda on every recomposition.
        val onExpand = remember(line) { ExpandLineToggle(line, expandedLineState) }
        val onEdited = remember(script, line) { ReplaceEditedLine(script, editedState, line) }
        val onSeek = remember(exportedFile, line) { SeekToLine(exportedFile, line, showExportState, seekState) }
        // Every captured value is part of the key. Dropping one would leave a stale player,
        // project or options inside the callback.
        val onPlay = remember(scope, app, id, options, line, audio) {
            ProjectScreenPlayLineAction(
                audio = audio,
                app = app,
                id = id,
                options = options,
                line = line,
                scope = scope,
                actionError = actionErrorState
            )
        }
        // The index shown comes from the IndexedValue, not the row position, so the two can
        // differ.
        LineEditor(
            index = indexedLine.index,
            line = line,
            enabled = enabled,
            generated = generated,
            editable = editable,
            expanded = expanded,
            onExpand = onExpand,
            onEdited = onEdited,
            onSeek = onSeek,
            onPlay = onPlay
        )
    }
}
