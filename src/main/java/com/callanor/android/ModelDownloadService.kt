/*
 * Each start either cancels the running download, when it carries the pause action, or launches a
 * single download job in the foreground. The job posts progress to the notification whenever the
 * percentage changes. When it ends for any reason, cleanup on the main thread reports the outcome,
 * clears the job and stops the service. A system timeout and onDestroy cancel the job, or the
 * whole scope, and so end up on that same path.
 */
package com.callanor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.callanor.core.SenseVoiceModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads the speech recognition model in a foreground service so it keeps
 * running after the screen is left, and reports the final state to
 * [SpeechModelStore] after completion, failure or cancellation.
 */
class ModelDownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The only download job. It is non-null only while it runs and is reset on the main thread,
     * where onStartCommand also reads it.
     */
    private var work: Job? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts to it. Creating it again with the
        // same id has no effect.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "模型下载", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A pause cancels the job, whose finally block then stops the service. If nothing runs,
        // this start id is stopped at once.
        if (intent?.action == PAUSE) {
            work?.cancel(CancellationException("用户暂停"))
            if (work == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        // A repeated start leaves a running download alone, so two downloads never overlap.
        if (work?.isActive == true) return START_NOT_STICKY

        startForeground(NOTIFICATION, notification("准备下载", 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        work = scope.launch {
            var failure: String? = null
            try {
                // Starting at -1 makes the first callback post a notification, even at 0%.
                var lastPercent = -1
                SpeechModelStore.download(this@ModelDownloadService) { downloaded ->
                    val percent = (downloaded * 100 / SenseVoiceModel.totalBytes).toInt()
                    // Notifying only on a change caps updates at about 101 per download.
                    if (percent != lastPercent) {
                        lastPercent = percent
                        getSystemService(NotificationManager::class.java)!!.notify(
                            NOTIFICATION,
                            notification("${downloaded / 1_000_000} / ${SenseVoiceModel.totalBytes / 1_000_000} MB", percent),
                        )
                    }
                }
            } catch (_: CancellationException) {
            } catch (error: Exception) {
                // Any other exception becomes the message passed to markStopped. Cancellation is
                // caught just above and leaves failure null, so a pause is not reported as an
                // error.
                failure = error.message ?: "下载失败"
            } finally {
                // NonCancellable lets cleanup run inside a cancelled job. Main serialises the
                // reset of work with onStartCommand.
                withContext(NonCancellable + Dispatchers.Main) {
                    SpeechModelStore.markStopped(this@ModelDownloadService, failure)
                    work = null
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    // Without an id: a pause or a repeated start since then has a newer start id.
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Builds the ongoing progress notification. Tapping it opens MainActivity, and its pause
     * action delivers the PAUSE intent back to this service.
     */
    private fun notification(text: String, percent: Int): Notification = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("下载原声识别模型")
        .setContentText(text)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .setOngoing(true)
        .setProgress(100, percent, false)
        .setOnlyAlertOnce(true)
        .addAction(android.R.drawable.ic_media_pause, "暂停", PendingIntent.getService(
            this,
            1,
            Intent(this, ModelDownloadService::class.java).setAction(PAUSE),
            PendingIntent.FLAG_IMMUTABLE,
        ))
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called by the system when the foreground service type's time limit runs out. Cancelling
     * leads to the normal cleanup path.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        work?.cancel(CancellationException("后台运行时限已到"))
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "model-download"
        private const val NOTIFICATION = 200
        private const val PAUSE = "pause"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ModelDownloadService::class.java))
        }

        /**
         * If the service is not running, this creates it only to find no job and stop again.
         */
        fun pause(context: Context) {
            context.startService(
                Intent(context, ModelDownloadService::class.java).setAction(PAUSE),
            )
        }
    }
}
