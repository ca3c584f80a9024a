/*
 * Checks the home screen's project list and its video import through MainActivity. The
 * ExternalResource rule has order 0, so its two projects are on disk before the compose rule
 * (order 1) launches the activity. Import tests go through pick, which clicks the new-project
 * button, answers the document picker and runs the recorded service start. Each returned Project
 * is therefore the one stored after its task finished.
 */
package com.callanor.android

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callanor.core.Project
import com.callanor.core.ProjectStore
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.WorkStatus
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest {
    /** Two projects already on disk, written with the app's own store before MainActivity launches. */
    @get:Rule(order = 0) val reopened = object : ExternalResource() {
        override fun before() {
            // Fixed ids and names; the listing test looks the projects up by these display names.
            for ((id, name) in listOf("p1" to "海港黄昏", "p2" to "山间小路")) {
                testApp.store.save(Project(id = id, displayName = name, createdAt = 1, updatedAt = 1, sourceSha256 = "abc", sourceBytes = 1,
                    durationMs = 10_000, width = 1280, height = 720, task = TaskState(Stage.IMPORT, WorkStatus.COMPLETED)))
            }
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun permit() = grantNotifications()

    @Test
    fun listsTheProjectsOnDiskWhenReopened() {
        // Asserting only after the ready flag keeps the check from racing the app's loading of the
        // list.
        rule.waitUntil(10_000) { testApp.ready.value }
        rule.onNodeWithText("海港黄昏").assertExists()
        rule.onNodeWithText("山间小路").assertExists()
    }

    /** Picks the video on home through the picker's result and runs the import task that follows. */
    private fun pick(uri: Uri): Project {
        rule.onNodeWithText("＋ 新建解说").performClick()
        rule.activity.pickDocument(uri)
        rule.waitUntil(10_000) { shadowOf(testApp).peekNextStartedService() != null }
        // waitForIdle lets home recompose with the stored result before callers assert on its
        // text.
        return runStartedTask().also { rule.waitForIdle() }
    }

    @Test
    fun picksVideoAndImportsIt() {
        // These bytes differ from testVideo's default pattern, so the hash check proves that
        // exactly these bytes were copied.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val project = pick(testVideo("trip.mp4", bytes))
        assertEquals(TaskState(Stage.IMPORT, WorkStatus.COMPLETED), project.task)
        assertEquals(ProjectStore.sha256(bytes), project.sourceSha256)
        // 65 000 ms, 1280 and 720 are the values that describeVideo registered for the uri.
        assertEquals(listOf(65_000L, 1280L, 720L), listOf(project.durationMs, project.width.toLong(), project.height.toLong()))
        rule.onNodeWithText("trip").assertExists()
        // The name is shown without its extension, and the 65 s duration appears as 1:05.
        rule.onNodeWithText("1:05", substring = true).assertExists()
    }

    /** An unreadable video fails the import with its reason on home; 重试 imports it once it reads. */
    @Test
    fun failedImportShowsReasonAndRetries() {
        val uri = testVideo("gone.mp4")
        // Replaces only the stream, so the metadata stays registered but opening the video throws.
        shadowOf(testApp.contentResolver).registerInputStreamSupplier(uri) { throw FileNotFoundException("视频已被删除") }
        assertEquals(WorkStatus.FAILED, pick(uri).task.status)
        rule.onNodeWithText("导入视频：视频已被删除", substring = true).assertExists()
        // Registering again restores a readable stream for the same uri, so the retry can succeed.
        testVideo("gone.mp4")
        rule.onNodeWithText("重试").performClick()
        // The retry records a new service start, which runStartedTask executes.
        assertEquals(TaskState(Stage.IMPORT, WorkStatus.COMPLETED), runStartedTask().task)
    }
}
