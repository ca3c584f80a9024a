/*
 * Tests the settings screen against a local licence server and, for the model download, a local
 * file server. The order-0 rule saves the licence url before the order-1 compose rule launches
 * MainActivity, and @Before then opens settings. The tests check that style and vision choices
 * reach a new project's saved state and that a reset keeps only the style id. They also check that
 * keys are saved both by 保存 and by leaving, and that a resumed model download asks for only the
 * missing range and reports a hash failure. The last test checks that project verification reports
 * both of its outcomes.
 */
package com.callanor.android

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callanor.core.AiOptions
import com.callanor.core.Project
import com.callanor.core.ProjectStore
import com.callanor.core.SenseVoiceModel
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private lateinit var license: LicenseServer

    /** Points the licence check at its loopback stand-in before the activity starts. */
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        // Because this rule is outermost, the url is stored before the activity starts, and
        // after() closes the server only once the activity rule has finished.
        override fun before() {
            license = LicenseServer()
            AiPreferences(ApplicationProvider.getApplicationContext()).saveBaseUrl("license", license.url)
        }
        override fun after() = license.close()
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as VoiceoverApplication

    @Before fun openSettings() {
        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("原声识别模型").assertExists()
    }

    // Tall enough for the start sheet to show its start button.
    @Config(qualifiers = "h1200dp")
    @Test fun customStyleAndVisionProviderAreSavedAndTakenByANewProject() {
        compose.onNodeWithText("自定义文风（可空）").performTextInput("多用短句")
        compose.onNodeWithText("画面理解").performScrollTo().performClick()
        compose.onNodeWithText("Google Gemini").performClick()
        // Both choices reach AiPreferences without any explicit save.
        assertEquals("多用短句" to "gemini", AiPreferences(app).options().let { it.customStyle to it.visionProvider })

        // Keys for both services are saved directly before the project is started.
        AiPreferences(app).saveApiKey("bailian", "sk-test")
        AiPreferences(app).saveApiKey("gemini", "gm-key")
        compose.onNodeWithText("←").performClick()
        grantNotifications()
        compose.onNodeWithText("＋ 新建解说").performClick()
        compose.activity.pickDocument(testVideo())
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        val id = runStartedTask().id
        compose.waitForIdle()
        // The start sheet shows the vision provider taken from preferences.
        compose.onNodeWithText("看画面：Google Gemini").assertExists()
        compose.onNodeWithText("不识别原声").performClick()
        compose.onNodeWithText("开始生成").performClick()
        compose.waitUntil(10_000) { AiProjectFiles(app.store).state(id) != null }
        // The project's saved state carries the values that the preferences held at start.
        assertEquals("多用短句" to "gemini", AiProjectFiles(app.store).state(id)!!.options.let { it.customStyle to it.visionProvider })
    }

    @Test fun resetRestoresModelsAndVoiceButKeepsTheStyle() {
        // Every field except styleId differs from its default. After the reset the options equal
        // AiOptions(styleId = "kept"), so the models, region and voice go back to defaults.
        AiPreferences(app).save(AiOptions(styleId = "kept", visionProvider = "deepseek", region = "singapore", voice = "longze_v3.1"))
        compose.onNodeWithText("←").performClick()
        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("模型和声线恢复默认").performScrollTo().performClick()
        assertEquals(AiOptions(styleId = "kept"), AiPreferences(app).options())
    }

    @Test fun keysAreSavedWithSaveAndOnLeaving() {
        compose.onNodeWithText("服务与 Key").performScrollTo().performClick()
        compose.onNodeWithText("阿里云百炼 API Key").performTextInput("sk-bailian")
        compose.onNodeWithText("保存").performClick()
        // ApiKeyPresence.check suspends, so it is run blocking here; it must report true once the
        // bailian key is saved.
        assertTrue(runBlocking { ApiKeyPresence(app).check() })

        // This key is typed but not saved with 保存; leaving the page must still store it.
        compose.onNodeWithText("Gemini API Key").performTextInput("gm-key")
        compose.onNodeWithText("←").performClick()
        compose.onNodeWithText("原声识别模型").assertExists()
        assertEquals("gm-key", AiPreferences(app).apiKey("gemini"))
    }

    @Test fun downloadResumesThePartialAndReportsTheHashMismatch() {
        val model = SenseVoiceModel.files.first()
        // Stand-in bytes of the pinned size, sparse so that nothing large is written.
        val hosted = File(app.cacheDir, "hosted").apply { mkdirs() }
        // Setting the length and writing one byte at the end gives a file of the pinned size,
        // whose content is expected to fail the hash check.
        RandomAccessFile(File(hosted, model.name), "rw").use { it.setLength(model.size); it.seek(model.size - 1); it.write(7) }
        val files = FileServer(hosted)
        AiPreferences(app).saveBaseUrl("model", files.baseUrl)
        // The partial holds all but the last 65 536 bytes; e.g. for a 1 000 000-byte file it keeps
        // 934 464, so the resume must send Range bytes=934464-.
        val kept = model.size - 65_536
        SpeechModelStore.directory(app).mkdirs()
        RandomAccessFile(File(SpeechModelStore.directory(app), model.name + ".partial"), "rw").use { it.setLength(kept) }
        // refresh lets the store see the partial file, so settings offers 继续下载.
        SpeechModelStore.refresh(app)

        compose.onNodeWithText("继续下载").performScrollTo().performClick()
        // Runs the service start that the click asked for, as the system would.
        Robolectric.buildService(ModelDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Polls for up to 60 s, idling the main looper so that state updates posted there land,
        // until the store reports Failed.
        val deadline = System.currentTimeMillis() + 60_000
        while (SpeechModelStore.state.value !is SpeechModelStore.State.Failed) {
            check(System.currentTimeMillis() < deadline) { "download still running" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.waitForIdle()
        files.server.close()
        // The first request the server recorded must ask only for the bytes after the partial.
        assertEquals("bytes=$kept-", files.server.takeRequest().headers["Range"])
        val failed = SpeechModelStore.state.value as SpeechModelStore.State.Failed
        assertTrue(failed.message, "校验不通过" in failed.message)
        // The rejected file is discarded, so the next attempt starts over.
        assertEquals(0L, failed.downloaded)
        // The same failure message also shows on screen.
        compose.onNodeWithText(failed.message).assertExists()
    }

    @Test fun verifyChecksTheChosenProjectAndReportsIt() {
        grantNotifications()
        // The stored hash and size are taken from the file as written, so the first verification
        // passes.
        val source = File(app.store.directory("p1").apply { mkdirs() }, "source.media")
        source.writeText("原视频")
        app.store.save(Project(id = "p1", displayName = "样片", createdAt = 1, updatedAt = 1, sourceSha256 = ProjectStore.sha256(source),
            sourceBytes = source.length(), durationMs = 1000, width = 16, height = 9))
        app.refresh()
        // Each run opens the verify picker, chooses the project, executes the recorded task and
        // checks the 《样片》 result line.
        val verify = { expected: String ->
            compose.onNodeWithText("校验项目文件…").performScrollTo().performClick()
            compose.onNodeWithText("样片").performClick()
            runStartedTask()
            compose.waitForIdle()
            compose.onNodeWithText("《样片》$expected").assertExists()
        }
        verify("完整性校验通过")
        // Changing the content after its hash was saved makes the second run fail on the source.
        source.writeText("改过的视频")
        verify("原视频校验失败")
    }
}
