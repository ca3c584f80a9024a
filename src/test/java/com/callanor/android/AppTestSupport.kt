package com.callanor.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.callanor.core.Project
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream

// Shared test helpers.

val testApp: VoiceoverApplication get() = ApplicationProvider.getApplicationContext()

/** Lets AppActions.start go straight to the service instead of asking for the notification permission. */
fun grantNotifications() = shadowOf(testApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

/**
 * Runs the ProjectTaskService start that the app asked for (Robolectric only records it) and idles
 * the main looper until the task has let go of its project. Returns the project as stored then.
 */
fun runStartedTask(): Project {
    val intent = shadowOf(testApp).nextStartedService ?: error("no service was started")
    Robolectric.buildService(ProjectTaskService::class.java, intent).create().startCommand(0, 1)
    val deadline = System.currentTimeMillis() + 60_000
    // The task runs on the IO dispatcher and releases activeProject from the main thread last.
    while (testApp.activeProject.value != null) {
        check(System.currentTimeMillis() < deadline) { "task still running" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return testApp.store.read(intent.getStringExtra(ProjectTaskService.PROJECT)!!)
}

/**
 * A picked video as the device's media provider hands it over: a content uri whose bytes the
 * content resolver serves and whose length and frame size the media retriever reports.
 */
fun testVideo(name: String = "trip.mp4", bytes: ByteArray = ByteArray(300_000) { (it * 7).toByte() }): Uri {
    val uri = Uri.parse("content://com.callanor.test.media/video/$name")
    shadowOf(testApp.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    describeVideo(DataSource.toDataSource(testApp, uri))
    return uri
}

/** The media retriever reports [source] as a 65 s, 1280x720 video. */
fun describeVideo(source: DataSource) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
}

/** Answers the document picker that the activity opened last with the given uri, as the user's pick. */
fun Activity.pickDocument(uri: Uri) {
    val request = shadowOf(this).nextStartedActivityForResult
    check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "no document picker: ${request.intent}" }
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}
