/*
 * Runs the VOICE stage end to end under Robolectric: from a stored project, through the foreground
 * task service, to the voiced lines, the SRT and the narrated export, against local test servers
 * for two speech providers. MpegFileExtractor lets the platform extractor open the MP3 files the
 * stage writes. project() registers the fake source video's tracks and metadata with Robolectric's
 * shadows before voice() starts the service. assertVoicedAndExported then reads the artifacts back
 * by key and checks where voice lands in the mixed soundtrack. Each test adds its server to
 * servers so that stop() closes it afterwards.
 */
package com.callanor.android

import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callanor.core.AiOptions
import com.callanor.core.AiProjectState
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine
import com.callanor.core.Project
import com.callanor.core.ProjectStore
import com.callanor.core.Stage
import com.callanor.core.TtsProviders
import com.callanor.core.WorkStatus
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric's extractor, which also reads an MPEG audio file from disk as the device's would: one
 * audio/mpeg track with the rate and channels of its first frame header.
 */
@Implements(MediaExtractor::class)
class MpegFileExtractor : ShadowMediaExtractor() {
    /**
     * A track is registered only when the file starts with an MPEG audio frame sync (0xFF, then a
     * byte with its top three bits set) and the path has not been seen since the last reset, so
     * repeated opens of one file do not stack duplicate tracks. Other paths fall straight through
     * to the shadow's own lookup.
     */
    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        val head = if (file.isFile) file.inputStream().use { it.readNBytes(4) } else ByteArray(0)
        if (head.size == 4 && head[0] == 0xFF.toByte() && head[1].toInt() and 0xE0 == 0xE0 && read.add(path)) {
            // Bits 2–3 of the third header byte index the MPEG-1 sample-rate table; for example
            // 0x44 shifts to 17, and 17 and 3 is 1, giving 48_000.
            val rate = listOf(44_100, 48_000, 32_000)[head[2].toInt() shr 2 and 3]
            // Channel mode 3 in the top two bits of the fourth byte is single channel; every other
            // mode is reported as stereo.
            val channels = if (head[3].toInt() shr 6 and 3 == 3) 1 else 2
            // The whole file's bytes become the track's sample data.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, rate, channels), file.readBytes())
        }
        // Runs after addTrack so the shadow finds the track just registered for this path.
        super.setDataSource(path)
    }

    companion object {
        private val read = mutableSetOf<String>()

        @Resetter @JvmStatic fun forget() {
            read.clear()
            ShadowMediaExtractor.reset()
        }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [MpegFileExtractor::class])
class VoiceExportTest {
    private val servers = mutableListOf<AutoCloseable>()
    /**
     * Deterministic, non-constant bytes, so the prefix comparison against the export can tell
     * copied video from zeros.
     */
    private val video = ByteArray(40_000) { (it * 31 % 251).toByte() }

    @After fun stop() = servers.forEach { it.close() }

    /**
     * A project with a two-line script, made as the app makes it, whose video the host's media
     * stand-ins know: an H.264 track and a silent 48 kHz stereo track, 1280x720, DURATION long.
     */
    private fun project(provider: String): String {
        val store = testApp.store
        val id = "trip-$provider"
        // The file holds only these bytes; what the extractor reports for it comes from the tracks
        // added below under the same path.
        val source = File(store.directory(id).apply { mkdirs() }, "source.media").apply { writeBytes(video) }
        store.save(Project(id = id, displayName = "旅行", createdAt = 1, updatedAt = 1, sourceSha256 = ProjectStore.sha256(video),
            sourceBytes = video.size.toLong(), durationMs = DURATION, width = 1280, height = 720))
        val media = DataSource.toDataSource(source.absolutePath)
        ShadowMediaExtractor.addTrack(media, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), video)
        // Sized at 192 bytes per millisecond, which is 48 kHz × 2 channels × 2 bytes of 16-bit
        // PCM; 8_000 ms gives 1_536_000 bytes of zeros.
        ShadowMediaExtractor.addTrack(media, MediaFormat.createAudioFormat("audio/raw", 48_000, 2), ByteArray(DURATION.toInt() * 192))
        // The export is checked against this too once it is written.
        for (file in listOf(source, File(source.parentFile, "narrated.partial.mp4"))) {
            ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "$DURATION")
        }
        // Width and height are keyed by the data source rather than by the path.
        ShadowMediaMetadataRetriever.addMetadata(media, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(media, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        val files = AiProjectFiles(store)
        // The provider chosen here decides which server the stage calls; each test sets that
        // provider's key and base URL separately.
        files.saveState(id, AiProjectState("g1", AiOptions(ttsProvider = provider)))
        files.saveScript(id, NarrationDocument(listOf(
            NarrationLine(1, 1_000, 4_000, 3_000, "第一句解说，带你看山。"),
            NarrationLine(2, 5_000, 5_750, 5_700, "第二句解说讲的是湖边的小路和远处的雪山风景", tone = "excited"),
        )))
        // With subtitles off the export copies the video track instead of burning in text. This is
        // what lets assertVoicedAndExported find the source bytes unchanged at the start of the
        // file.
        ExportPreferences(testApp).save(ExportSettings(subtitles = false))
        return id
    }

    /** Starts stage VOICE the way the project screen's 配音并导出 does, behind the licence gate. */
    private fun voice(id: String): Project {
        assertTrue(LicenseGate.allows(testApp, Stage.VOICE))
        // Sends the same intent the screen sends, with the project id and stage name as extras;
        // the Project that runStartedTask returns is what the tests inspect.
        testApp.startForegroundService(Intent(testApp, ProjectTaskService::class.java)
            .putExtra(ProjectTaskService.PROJECT, id).putExtra(ProjectTaskService.STAGE, Stage.VOICE.name))
        return runStartedTask()
    }

    /** Both voiced lines, the SRT and the export whose soundtrack is the mix, voice at each line's time. */
    private fun assertVoicedAndExported(project: Project) {
        // The task's message is passed as the assertion text, so a failed run shows its reason.
        assertEquals(project.task.message, WorkStatus.COMPLETED, project.task.status)
        val dir = testApp.store.directory(project.id)
        for (line in listOf("tts:1", "tts:2")) {
            val mp3 = File(dir, project.artifacts.getValue(line).fileName).readBytes()
            // Each voiced line starts with the MPEG sync byte and holds more than 5_000 bytes.
            assertTrue(mp3[0] == 0xFF.toByte() && mp3.size > 5_000)
        }
        val srt = File(dir, project.artifacts.getValue("narration-srt").fileName).readText()
        assertTrue(srt, Regex("1\r\n00:00:01,000 --> 00:00:0[1-3],\\d{3}\r\n第一句解说，带你看山。\r\n\r\n" +
            "2\r\n00:00:05,000 --> 00:00:05,\\d{3}\r\n第二句解说讲的是湖边的小路和远处的雪山风景\r\n\r\n").matches(srt))
        // Robolectric's muxer writes each sample as it comes: the copied video, then the soundtrack.
        val export = File(dir, project.artifacts.getValue("narrated-export").fileName).readBytes()
        assertTrue(export.copyOf(video.size).contentEquals(video))
        val soundtrack = export.copyOfRange(video.size, export.size)
        // Exactly the source's 8_000 ms at 192 bytes per ms, so the mix keeps the video's length.
        assertEquals(DURATION * 192, soundtrack.size.toLong())
        // Any non-zero byte in the millisecond range counts as voice; the source audio is all
        // zeros, so only narration can set one.
        fun voiced(fromMs: Int, toMs: Int) = (fromMs * 192 until toMs * 192).any { soundtrack[it] != 0.toByte() }
        // The second line runs about 815 ms into a 750 ms window, so it is sped up to end inside it.
        assertTrue(!voiced(0, 1_000) && voiced(1_000, 1_100) && !voiced(3_000, 5_000) && voiced(5_000, 5_100) && !voiced(5_780, DURATION.toInt()))
    }

    @Test fun voicesThroughBailianAndExportsTheMix() {
        val bailian = TtsBailianServer().also { servers += it }
        val id = project(TtsProviders.ALIYUN)
        // Key and base URL are both set before the stage runs, so it reaches the local server.
        AiPreferences(testApp).saveApiKey("bailian", "sk-test")
        AiPreferences(testApp).saveBaseUrl("bailian", bailian.url)
        assertVoicedAndExported(voice(id))
    }

    @Test fun voicesThroughElevenLabsOnceItsKeyIsThere() {
        val eleven = TtsElevenLabsServer().also { servers += it }
        val id = project(TtsProviders.ELEVENLABS)
        AiPreferences(testApp).saveBaseUrl("elevenlabs", eleven.url)
        // Without a key the stage ends FAILED rather than throwing, and its message tells the user
        // where to enter the key.
        val refused = voice(id)
        assertEquals(WorkStatus.FAILED, refused.task.status)
        assertEquals("请先在「设置 › 服务与 Key」填写 ElevenLabs API Key", refused.task.message)
        // The same project is voiced again once the key exists, so a refused run leaves it
        // retryable.
        AiPreferences(testApp).saveApiKey("elevenlabs", "xi-test")
        assertVoicedAndExported(voice(id))
    }

    private companion object {
        /**
         * Source length in milliseconds, used for the project, the fake tracks, the metadata and
         * the expected soundtrack size.
         */
        const val DURATION = 8_000L
    }
}
