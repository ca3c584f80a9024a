/*
 * Drives narration generation end to end through the UI, with every provider call sent to a local
 * ProviderServer. setUp grants notifications, points the app at that server and saves a bailian
 * key. Each test then imports a video, runs the import task by hand, gives the copied source
 * frames, and starts generation from the sheet. runStartedTask is called twice per run, once for
 * the import and once for the generation start, because Robolectric only records service starts.
 * assertScript then checks the stored project against the scene sheet and script that
 * AiProjectFiles reads back.
 */
package com.callanor.android

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callanor.core.AiOptions
import com.callanor.core.NarrationPlanner
import com.callanor.core.Project
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.WorkStatus
import java.io.File
import kotlin.math.roundToLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(AndroidJUnit4::class)
class GenerationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val providers = ProviderServer()
    private val preferences = AiPreferences(testApp)

    @Before fun setUp() {
        grantNotifications()
        // Must happen before any task starts, so the clients used during the run send their
        // requests to the local server.
        providers.pointAt(testApp)
        preferences.saveApiKey("bailian", "bailian-key")
    }

    @After fun stop() = providers.close()

    /** Imports a video on home, gives its copy frames every second, and starts narration from the sheet that opens. */
    private fun startFromSheet(): String {
        rule.onNodeWithText("＋ 新建解说").performClick()
        rule.activity.pickDocument(testVideo())
        // The picker result starts the import service asynchronously; waiting here keeps
        // runStartedTask from failing with "no service was started".
        rule.waitUntil(10_000) { shadowOf(testApp).peekNextStartedService() != null }
        val id = runStartedTask().id
        // Frames go on the project's own copy of the video, not on the content uri, because the
        // shadow retriever looks frames up by this exact path.
        val source = File(testApp.store.directory(id), "source.media").path
        val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        // 0..65 covers the 65 s that describeVideo reports, one frame per second, with times in
        // microseconds; e.g. second 3 is at 3_000_000.
        for (second in 0..65) ShadowMediaMetadataRetriever.addFrame(source, second * 1_000_000L, frame)
        rule.onNodeWithText("不识别原声").performClick()
        rule.onNodeWithText("开始生成").performClick()
        // Returns once the generation start is recorded; the caller then executes it with
        // runStartedTask.
        rule.waitUntil(10_000) { shadowOf(testApp).peekNextStartedService() != null }
        return id
    }

    /** The saved script has one line per planned window of the saved scene sheet, and WRITE is done. */
    private fun assertScript(project: Project, visionModel: String) {
        assertEquals(TaskState(Stage.WRITE, WorkStatus.COMPLETED, "解说稿已生成"), project.task)
        val files = AiProjectFiles(testApp.store)
        val sheet = files.sceneSheet(project.id)!!
        assertEquals(visionModel, sheet.model)
        // Replans with the default density rather than reading windows from disk, so the check
        // holds only for runs that used the AiOptions() density.
        val windows = NarrationPlanner.plan(sheet, AiOptions().density)
        val lines = files.script(project.id)!!.lines
        assertTrue(windows.isNotEmpty())
        assertEquals(windows.map { it.id to (it.start * 1000).roundToLong() }, lines.map { it.id to it.startMs })
        assertTrue(lines.all { it.text.isNotBlank() && it.problems.isEmpty() })
    }

    @Test
    fun qwenVisionWritesTheScript() {
        startFromSheet()
        assertScript(runStartedTask(), AiOptions().visionModel)
    }

    @Test
    fun deepSeekVisionWritesTheScript() {
        // Saved before the start, so the sheet and the project's state take the deepseek vision
        // provider.
        preferences.save(AiOptions(visionProvider = "deepseek"))
        preferences.saveApiKey("deepseek", "deepseek-key")
        startFromSheet()
        assertScript(runStartedTask(), AiOptions().deepseekModel)
    }

    /** A key removed after the start stops the run with the client's own MISSING_KEY message. */
    @Test
    fun missingKeyStopsTheRun() {
        val id = startFromSheet()
        // The key is blanked after the start is recorded but before the task executes, so the
        // failure surfaces inside the run at ANALYZE.
        preferences.saveApiKey("bailian", "")
        assertEquals(
            TaskState(Stage.ANALYZE, WorkStatus.FAILED, "还没有填写阿里云百炼 API Key，请在「设置 › 服务与 Key」里填写。"),
            runStartedTask().task,
        )
        // The failed run leaves no script saved.
        assertEquals(null, AiProjectFiles(testApp.store).script(id))
    }
}
