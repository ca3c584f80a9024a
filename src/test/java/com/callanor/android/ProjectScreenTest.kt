package com.callanor.android

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callanor.core.AiData
import com.callanor.core.AiOptions
import com.callanor.core.AiProjectState
import com.callanor.core.ExportPlan
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine
import com.callanor.core.Project
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.TtsText
import com.callanor.core.WorkStatus
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1200dp")
class ProjectScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val files get() = AiProjectFiles(testApp.store)

    /** A written project, the first line voiced, optionally exported; then opened from home. */
    private fun open(name: String, exported: Boolean = false, task: TaskState = TaskState(Stage.WRITE, WorkStatus.COMPLETED)): String {
        // Waits for the ready flag before writing to the store and refreshing home.
        rule.waitUntil(10_000) { testApp.ready.value }
        // A random id per call keeps projects from separate calls apart in the shared store.
        val id = java.util.UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        testApp.store.save(Project(id = id, displayName = name, createdAt = now, updatedAt = now, sourceSha256 = "abc",
            sourceBytes = 1, durationMs = 10_000, width = 1280, height = 720, task = task))
        // The same AiOptions() also keys both artifacts below, so the saved state and the keys
        // agree.
        files.saveState(id, AiProjectState("g1", AiOptions()))
        val script = NarrationDocument(listOf(
            NarrationLine(1, 0, 3000, 3000, "第一句"),
            NarrationLine(2, 4000, 7000, 7000, "第二句", problems = listOf("超字数 9>8")),
            NarrationLine(3, 8000, 9500, 9500, "第三句"),
        ))
        files.saveScript(id, script)
        testApp.store.commitArtifact(id, "tts:1", TtsText.cacheKey(AiOptions(), script.lines[0]), byteArrayOf(1))
        if (exported) {
            // The export key combines the script-and-options key with default ExportSettings; its
            // content, the single byte 2, is what the gallery check later expects.
            val key = ExportPlan.exportKey(AiData.exportKey(script, AiOptions()), ExportSettings())
            testApp.store.commitArtifact(id, "narrated-export", key, byteArrayOf(2))
        }
        // refresh lets home list the project that was written directly to the store.
        testApp.refresh()
        await(name)
        rule.onNodeWithText(name).performClick()
        await("已配音") // the status is in: line 1 has its voiceover
        return id
    }

    private fun await(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun sharedStream(): Uri {
        // Sharing starts the chooser asynchronously; the chooser wraps the send intent, whose
        // EXTRA_STREAM must come from the app's own files authority.
        rule.waitUntil(10_000) { shadowOf(testApp).peekNextStartedActivity() != null }
        val chooser = shadowOf(testApp).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${testApp.packageName}.files", uri.authority)
        return uri
    }

    /** 只看标黄 keeps the flagged line; edits, a blanked line included, are saved on leaving. */
    @Test
    fun filtersAndSavesEditsOnLeaving() {
        val id = open("改稿")
        rule.onNodeWithText("只看标黄").performClick()
        rule.onNodeWithText("第一句").assertDoesNotExist()
        rule.onNodeWithText("超字数 9>8").assertExists()
        rule.onNodeWithText("只看标黄").performClick()
        rule.onNodeWithText("第一句").performClick()
        // After a line is clicked, the single text field on screen holds that line's text.
        rule.onNode(hasSetTextAction()).performTextReplacement("改过的第一句")
        rule.onNodeWithText("第三句").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        // Leaving with ← is what saves, so the wait polls the stored script until all three texts,
        // including the blanked third, are there.
        rule.onNodeWithText("←").performClick()
        rule.waitUntil(10_000) { files.script(id)?.lines?.map { it.text } == listOf("改过的第一句", "第二句", "") }
        rule.onNodeWithText("改稿").assertExists()
    }

    /**
     * New export settings are saved and shown; a picked voice lands in the project's state;
     * 配音并导出 needs the key that a failed task sends the user to fill in, then starts voicing.
     */
    @Test
    fun savesOptionsVoiceAndStartsVoicing() {
        val id = open("设置", task = TaskState(Stage.VOICE, WorkStatus.FAILED, "还没有填写 百炼 API Key"))
        // The export summary opens the settings. The first toggle controls burned-in subtitles, as
        // the new summary and ExportPreferences show after 导出.
        rule.onNodeWithText("烧进画面 · 原分辨率 · 标准").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("导出").performClick()
        rule.onNodeWithText("不烧字幕 · 原分辨率").assertExists()
        assertFalse(ExportPreferences(testApp).settings().subtitles)
        // Choosing another voice from the current one saves its full id into the project's state.
        rule.onNodeWithText("longyan").performClick()
        rule.onNodeWithText("longshu").performClick()
        rule.waitUntil(10_000) { files.state(id)?.options?.voice == "longshu_v3.1" }
        Espresso.pressBack()

        // Without a bailian key the start is refused with a prompt, and 去填写 Key leads to the keys
        // page.
        rule.onNodeWithText("配音并导出").performClick()
        await("请先在「设置 › 服务与 Key」填写百炼 Key")
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("去填写 Key").performClick()
        rule.onNodeWithText("服务与 Key").assertExists()
        // The key is saved directly rather than typed, and the screen is then left to return to
        // the project.
        AiPreferences(testApp).saveApiKey("bailian", "sk-test")
        rule.onNodeWithText("←").performClick()
        // Granting notifications only now lets the second start go straight to the service.
        grantNotifications()
        await("配音并导出")
        rule.onNodeWithText("配音并导出").performClick()
        rule.waitUntil(10_000) { shadowOf(testApp).peekNextStartedService() != null }
        // The recorded start names the VOICE stage, and the project's task is already reset to
        // VOICE IDLE before the service runs.
        assertEquals("VOICE", shadowOf(testApp).nextStartedService.getStringExtra(ProjectTaskService.STAGE))
        assertEquals(TaskState(Stage.VOICE, WorkStatus.IDLE), testApp.store.read(id).task)
    }

    /** Subtitles turned off while the re-encode estimate still samples: the copy estimate stays shown. */
    @Test
    fun copyEstimateOutlastsTheCancelledSampleEstimate() {
        val id = open("估算")
        // A 40 000-byte source with one AVC track and the usual metadata gives the re-encode
        // estimate something to sample.
        val media = DataSource.toDataSource(File(testApp.store.directory(id), "source.media").apply { writeBytes(ByteArray(40_000)) }.absolutePath)
        ShadowMediaExtractor.addTrack(media, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), ByteArray(40_000))
        describeVideo(media)
        // Burning subtitles in means re-encoding, which shows the warning and begins the sampled
        // size estimate.
        rule.onNodeWithText("烧进画面 · 原分辨率 · 标准").performClick()
        await("画面要重新压缩：手机上比较耗电、耗时。")
        // Turning subtitles off while that estimate runs must leave the copy estimate shown, not
        // the failure message of the cancelled sample.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("预计文件大小：约", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("预计文件大小估算失败（不影响导出）。").assertDoesNotExist()
    }

    /** An exported project saves to the gallery and shares its video and SRT; 删除项目 removes it. */
    @Test
    fun savesSharesAndDeletesExport() {
        val id = open("旅行", exported = true)
        rule.onNodeWithText("分享视频").performClick()
        sharedStream()
        rule.onNodeWithText("SRT").performClick()
        // The shared SRT is a file in the project directory that holds the script text.
        val srt = sharedStream().lastPathSegment!!
        assertTrue(File(testApp.store.directory(id), srt).readText().contains("第二句"))

        val gallery = ByteArrayOutputStream()
        // Captures whatever the app writes to the uri that the gallery insert hands back.
        shadowOf(testApp.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        rule.onNodeWithText("保存到相册").performClick()
        rule.waitUntil(10_000) { shadowOf(testApp.contentResolver).insertStatements.isNotEmpty() }
        val values = shadowOf(testApp.contentResolver).insertStatements.last().contentValues
        assertEquals("旅行_解说.mp4", values.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        assertEquals("Movies/CallaNor", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        await("已保存到相册（Movies/CallaNor）")
        // The written bytes are exactly the export artifact's single byte 2.
        assertEquals(listOf<Byte>(2), gallery.toByteArray().toList())

        // Deletion sits behind the overflow menu and a confirmation; afterwards home shows again
        // and the store no longer lists the id.
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText("删除项目").performClick()
        rule.onNodeWithText("删除").performClick()
        await("＋ 新建解说")
        rule.onNodeWithText("旅行").assertDoesNotExist()
        assertTrue(testApp.store.list().none { it.id == id })
    }
}
