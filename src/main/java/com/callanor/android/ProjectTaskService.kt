/*
 * Runs one project stage at a time as a foreground service. onStartCommand checks the intent,
 * claims the app-wide activeProject slot, goes foreground under a wake lock and launches a
 * coroutine that hands the stage to its worker. Workers call report to push progress into
 * app.taskProgress, TaskProgressMemory and the ongoing notification. Failures and interruptions,
 * and completion for EXPORT without a script and for VERIFY, are written to the store as a
 * TaskState. A finally block on the main thread then releases the wake lock, clears shared state,
 * posts a result notification and stops the service. A PAUSE intent cancels the job with a marker
 * message, so the stored outcome reads as paused.
 */
package com.callanor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.callanor.core.ProjectStore
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.WorkStatus

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class ProjectTaskService : Service() {
    internal val app: VoiceoverApplication get() = application as VoiceoverApplication
    /**
     * SupervisorJob keeps the scope usable after a failed job; the IO dispatcher suits the file
     * reads and hashing done by the stages.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until a start is accepted, so notifications built before then open the activity
     * without a project.
     */
    private var projectId: String? = null
    private var work: Job? = null
    internal var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Both channels must exist before startForeground or notify posts to them.
     */
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "视频制作进度", NotificationManager.IMPORTANCE_LOW))
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(RESULT_CHANNEL, "制作完成 / 失败", NotificationManager.IMPORTANCE_DEFAULT))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Pausing only cancels the running job; its catch block records INTERRUPTED with
        // PAUSED_MESSAGE. With no job, the intent does nothing.
        if (intent?.action == PAUSE) {
            work?.cancel(CancellationException(USER_PAUSE))
            return START_NOT_STICKY
        }
        val id = intent?.getStringExtra(PROJECT)
        // The extra is read only when id is non-null, which also proves intent is non-null here.
        val stageName = if (id == null) null else intent.getStringExtra(STAGE)
        if (id == null || stageName == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Stage.valueOf throws on an unknown name, and that start id is then stopped.
        val stage = runCatching { Stage.valueOf(stageName) }.getOrElse {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A second start while a job runs is dropped, not queued.
        if (work?.isActive == true) return START_NOT_STICKY
        // activeProject acts as an app-wide lock: if another project holds it, this start is
        // refused. The finally block resets it to null.
        if (!app.activeProject.compareAndSet(null, id)) return START_NOT_STICKY
        projectId = id
        // Clears progress remembered from an earlier run before new reports arrive.
        TaskProgressMemory.clear(this, id)
        // The media-processing type is used only for EXPORT and VOICE on API 35 and up; every
        // other case uses data sync.
        val foregroundTypes = if (stage in listOf(Stage.EXPORT, Stage.VOICE) && Build.VERSION.SDK_INT >= 35) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        } else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        startForeground(NOTIFICATION, notification("准备中"), foregroundTypes)
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "CallaNor:task"
        ).apply {
            // Without reference counting, each later acquire in report only extends the timeout,
            // and one release frees the lock. 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
            setReferenceCounted(false)
            acquire(30 * 60 * 1000L)
        }
        work = scope.launch {
            try {
                try {
                    // Suspends until app.ready emits true.
                    app.ready.first { it }
                    app.store.updateTask(id, TaskState(stage, WorkStatus.RUNNING))
                    app.refresh()
                    when (stage) {
                        Stage.IMPORT -> MediaImport(this@ProjectTaskService, app.store).resume(id, ::report)
                        Stage.RECOGNIZE, Stage.ANALYZE, Stage.WRITE -> NarrationGenerator(
                            this@ProjectTaskService,
                            app.store
                        ).generate(id, ::report)
                        Stage.VOICE -> NarrationVoicer(this@ProjectTaskService, app.store).voiceAndExport(id, ::report)
                        Stage.EXPORT -> {
                            // With a saved script, voicing and export continue; otherwise only the source video is exported.
                            if (AiProjectFiles(app.store).script(id) != null) {
                                NarrationVoicer(this@ProjectTaskService, app.store).voiceAndExport(id, ::report)
                            } else {
                                VideoExport(this@ProjectTaskService, app.store).run(id, ::report)
                                app.store.updateTask(id, TaskState(stage, WorkStatus.COMPLETED, "原片导出验证完成，尚未加入 AI 旁白"))
                            }
                        }
                        Stage.VERIFY -> {
                            val project = app.store.read(id)
                            val video = File(app.store.directory(id), project.sourceFile)
                            report("正在校验原视频和已完成结果")
                            // Existence and size are checked before the costly SHA-256, so a
                            // missing or resized file fails fast.
                            if (!video.isFile || video.length() != project.sourceBytes || ProjectStore.sha256(video) != project.sourceSha256) error("原视频校验失败")
                            project.artifacts.forEach { (key, artifact) ->
                                ensureActive()
                                // Each artifact must still be reusable under its recorded
                                // inputKey; the first broken one throws, and the Exception catch
                                // stores its message as FAILED.
                                check(app.store.reusableArtifact(id, key, artifact.inputKey) != null) { "结果 $key 损坏，需要重新生成该项" }
                            }
                            app.store.updateTask(id, TaskState(stage, WorkStatus.COMPLETED, "完整性校验通过"))
                        }
                        else -> error("此阶段尚未接入")
                    }
                } catch (error: CancellationException) {
                    // This catch must stay before the Exception catch, because
                    // CancellationException is itself an Exception and would otherwise be recorded
                    // as FAILED. Only the USER_PAUSE message counts as a pause; onTimeout and
                    // scope.cancel give the system-stopped text.
                    app.store.updateTask(
                        id,
                        TaskState(
                            stage,
                            WorkStatus.INTERRUPTED,
                            if (error.message == USER_PAUSE) PAUSED_MESSAGE else "后台运行被系统停止，已完成的结果保留，下次可继续"
                        )
                    )
                } catch (error: Exception) {
                    // A null error message falls back to a generic text.
                    app.store.updateTask(
                        id,
                        TaskState(stage, WorkStatus.FAILED, error.message ?: "处理失败，已完成结果保留")
                    )
                }
                app.refresh()
            } finally {
                // NonCancellable lets cleanup run even though the job was cancelled; the main
                // dispatcher runs the service and notification calls on the main thread.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (wakeLock?.isHeld == true) wakeLock?.release()
                    app.taskProgress.value = ""
                    // Frees the slot so the next start can claim it.
                    app.activeProject.value = null
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    notifyResult(id)
                    // Without an id: a pause or refused start since then holds a newer start id.
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Passed to the workers as ::report, so it runs on their IO threads.
     */
    internal fun report(message: String) {
        // Each progress update renews the wake lock's timeout.
        wakeLock?.acquire(30 * 60 * 1000L)
        app.taskProgress.value = message
        projectId?.let { TaskProgressMemory.remember(this, it, message) }
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION, notification(message))
    }

    private fun notification(message: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild replaces the extras of the
        // same PendingIntent; pause uses code 1 so the two stay distinct.
        val open = PendingIntent.getActivity(this, 0, MainActivity.openProject(this, projectId), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val pause = PendingIntent.getService(
            this,
            1,
            Intent(this, ProjectTaskService::class.java).setAction(PAUSE),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("自动解说")
            .setContentText(message)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, "暂停", pause)
            .build()
    }

    /**
     * Reads the stored outcome. It returns silently if the read fails, if the status is not
     * COMPLETED, FAILED or INTERRUPTED, or if the user paused.
     */
    internal fun notifyResult(id: String) {
        val project = runCatching { app.store.read(id) }.getOrNull() ?: return
        val title = when (project.task.status) {
            WorkStatus.COMPLETED -> "《${project.displayName}》${doneText(project.task.stage)}"
            WorkStatus.FAILED -> "《${project.displayName}》没有完成"
            WorkStatus.INTERRUPTED -> if (project.task.message == PAUSED_MESSAGE) return else "《${project.displayName}》已中断，可继续"
            else -> return
        }
        val open = PendingIntent.getActivity(
            this,
            id.hashCode(),
            MainActivity.openProject(this, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, RESULT_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(project.task.message ?: "")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A failed notify is swallowed so that stopSelf in the finally block still runs.
        runCatching {
            getSystemService(NotificationManager::class.java)!!.notify(RESULT_NOTIFICATION, notification)
        }
    }

    /**
     * Has no else branch, so a new Stage value will not compile until it is added here.
     */
    private fun doneText(stage: Stage): String = when (stage) {
        Stage.IMPORT -> "视频已导入"
        Stage.RECOGNIZE, Stage.ANALYZE, Stage.WRITE -> "解说稿已生成"
        Stage.VOICE, Stage.EXPORT -> "解说视频已导出"
        Stage.VERIFY -> "校验完成"
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // The foreground-service time limit was reached: stop the task and the service.
        work?.cancel(CancellationException("后台运行时限已到"))
        // Removes the notification right away instead of waiting for the job's finally block.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling the scope cancels the job, which stores INTERRUPTED with the system-stopped
        // message.
        scope.cancel()
        // The task's finally block normally releases the wake lock; release it here too if it is still held.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        super.onDestroy()
    }

    companion object {
        const val PROJECT = "projectId"
        const val STAGE = "stage"
        const val PAUSE = "pause"
        /**
         * notifyResult matches the stored message against this value to skip the result
         * notification after a pause.
         */
        const val PAUSED_MESSAGE = "已暂停，下次可继续"
        private const val USER_PAUSE = "用户暂停"
        private const val CHANNEL = "project-tasks"
        private const val RESULT_CHANNEL = "project-results"
        /**
         * The two ids differ so the result notification survives removal of the ongoing one.
         */
        private const val NOTIFICATION = 100
        private const val RESULT_NOTIFICATION = 101
    }
}
