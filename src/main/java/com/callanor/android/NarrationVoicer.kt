/*
 * Voices a project's narration script with text-to-speech, shortens lines that overrun their time
 * slot, mixes the voice into the source audio and renders the narrated video. voiceAndExport
 * drives the whole flow. It returns early when a finished export with the same key exists.
 * Otherwise it synthesizes each spoken line through the provider chosen in the options, rewrites
 * overlong lines with the chat client for up to two rounds, recomputes end times, then mixes,
 * renders and commits the video and subtitles. synthesize and shorten cache their results as
 * project artifacts keyed by hashes of their inputs, so a rerun after a failure reuses finished
 * audio and rewrites.
 */
package com.callanor.android

import android.content.Context
import com.callanor.core.AiData
import com.callanor.core.AiOptions
import com.callanor.core.ElevenLabsApi
import com.callanor.core.ExportPlan
import com.callanor.core.NarrationLine
import com.callanor.core.NarrationSpeech
import com.callanor.core.NarrationStyles
import com.callanor.core.NarrationWriting
import com.callanor.core.ProjectStore
import com.callanor.core.ServiceErrorKind
import com.callanor.core.ServiceException
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.Timeline
import com.callanor.core.TtsProviders
import com.callanor.core.TtsRequest
import com.callanor.core.TtsText
import com.callanor.core.WorkStatus
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.io.File
import kotlin.math.floor
import kotlin.text.Charsets

/**
 * Holds only the context and the project store; voiceAndExport builds its own preferences and
 * clients on every call, so no state carries over between exports.
 */
class NarrationVoicer(
    private val context: Context,
    private val store: ProjectStore
) {
    /**
     * Fails through require or error when the script is missing or empty, the TTS key is blank,
     * the source file size does not match the project, disk space is short, or lines still overrun
     * after rewriting; progress receives readable step text.
     */
    suspend fun voiceAndExport(id: String, progress: (String) -> Unit) {
        val ai = AiProjectFiles(store)
        val project = store.read(id)
        val state = requireNotNull(ai.state(id)) { "请先生成解说稿" }
        val options = state.options
        var script = requireNotNull(ai.script(id)) { "请先生成解说稿" }
        require(script.spoken.isNotEmpty()) { "解说稿里没有要说的句子" }
        val settings = ExportPreferences(context).settings()
        // The export key combines the script-and-options key with the export settings, so changing
        // either one forces a new render; a hit marks the task completed without voicing anything.
        if (store.reusableArtifact(id, "narrated-export", ExportPlan.exportKey(AiData.exportKey(script, options), settings)) != null) {
            store.updateTask(id, TaskState(Stage.EXPORT, WorkStatus.COMPLETED, "已复用完成的解说视频"))
            return
        }

        val preferences = AiPreferences(context)
        val elevenLabs = options.ttsProvider == TtsProviders.ELEVENLABS
        val ttsKey = preferences.apiKey(if (elevenLabs) "elevenlabs" else "bailian")
        require(ttsKey.isNotBlank()) {
            if (elevenLabs) "请先在「设置 › 服务与 Key」填写 ElevenLabs API Key"
            else "请先在「设置 › 服务与 Key」填写百炼 API Key"
        }
        // The Bailian chat client is always built, even with ElevenLabs voicing, because line
        // shortening goes through it.
        val chat = BailianClient(preferences.apiKey(), options) { preferences.baseUrl("bailian", it) }
        val speech: suspend (TtsRequest) -> ByteArray
        if (elevenLabs) {
            val voiceClient = ElevenLabsTtsFunction(ElevenLabsClient(ttsKey, preferences.baseUrl("elevenlabs", ElevenLabsApi.API)), options)
            speech = { request -> voiceClient(request) }
        } else {
            val voiceClient = BailianTtsFunction(chat)
            speech = { request -> voiceClient(request) }
        }
        val projectDir = store.directory(id)
        val source = File(projectDir, project.sourceFile)
        require(source.isFile && source.length() == project.sourceBytes) { "项目里的视频文件不完整，请重新导入" }
        // Reserves room for two full-length PCM tracks plus the source size and 64 MB of slack;
        // for a 60 s clip the first term is 60000*RATE*FRAME_BYTES/1000*2, that is
        // 120*RATE*FRAME_BYTES bytes.
        val requiredTemp = project.durationMs * PcmAudio.RATE * PcmAudio.FRAME_BYTES / 1000 * 2 +
            project.sourceBytes + 64L * 1024 * 1024
        require(projectDir.usableSpace > requiredTemp) { "空间不足，配音混音预计需临时空间约 ${requiredTemp / 1024 / 1024} MB，请释放后继续" }
        val sheet = ai.sceneSheet(id)
        val temporary = mutableListOf<File>()
        try {
            store.updateTask(id, TaskState(Stage.VOICE, WorkStatus.RUNNING))
            val segments = HashMap<Int, PcmAudio.Segment>()
            // Voices only lines with no segment, or whose segment was made from a different line
            // value, so after a rewrite just the changed lines are synthesized again; it fills
            // segments and temporary in the enclosing scope.
            suspend fun voiceMissing() {
                val missing = script.spoken.filter { segments[it.id]?.line != it }
                missing.forEachIndexed { index, line ->
                    currentCoroutineContext().ensureActive()
                    progress("配音 ${index + 1}/${missing.size}")
                    val wav = synthesize(id, speech, options, line)
                    // The same pcm path is reused for a line across rounds, and the check keeps it
                    // from being listed twice.
                    val pcm = File(projectDir, "tts-${line.id}.pcm").also { if (it !in temporary) temporary += it }
                    PcmAudio.decode(wav, pcm)
                    segments[line.id] = PcmAudio.inspect(line, pcm)
                }
            }
            voiceMissing()
            // Runs at most two shorten-and-revoice rounds, stopping early when nothing overruns or
            // no line got an accepted rewrite.
            for (round in 1 until 3) {
                val tooLong = script.spoken.filter {
                    // The !! relies on voiceMissing having just produced a segment for every
                    // spoken line.
                    val segment = segments[it.id]!!
                    Timeline.tooLong(segment.durationMs, it.startMs, it.limitMs)
                }
                if (tooLong.isEmpty()) break
                var rewritten = false
                tooLong.forEachIndexed { index, line ->
                    currentCoroutineContext().ensureActive()
                    progress("有 ${tooLong.size} 句放不进时间，自动改短 ${index + 1}/${tooLong.size}")
                    val spokenMs = segments[line.id]!!.durationMs
                    // Scales the character count by slot length over spoken length with 10%
                    // headroom, floored and at least 4; 30 chars, a 4000 ms slot and 6000 ms of
                    // speech give 30*4000*1.1/6000 = 22.
                    val target = maxOf(4, floor(NarrationSpeech.countChars(line.text) * (line.limitMs - line.startMs) * 1.1 / spokenMs).toInt())
                    val block = sheet?.blocks?.getOrNull(line.blockIndex)
                    val prompt = NarrationStyles.shortenPrompt(line, block, options.style, options.customStyle, options.openingHook, target)
                    val shortened = shorten(id, chat, options, line, prompt)
                    // A rewrite is kept only if non-empty and strictly shorter by counted
                    // characters; otherwise the line keeps its text and stays overlong.
                    if (shortened.isNotEmpty() && NarrationSpeech.countChars(shortened) < NarrationSpeech.countChars(line.text)) {
                        script = script.copy(lines = script.lines.map { if (it.id == line.id) it.copy(text = shortened) else it })
                        rewritten = true
                    }
                }
                if (!rewritten) break
                // Saving before revoicing keeps the rewritten text even if synthesis then fails.
                ai.saveScript(id, script)
                voiceMissing()
            }
            // 按实际配音时长重算每句的结束时间和过长标记
            script = script.copy(lines = script.lines.map { line ->
                val segment = segments[line.id]
                // The marker is removed first and added back only when still long, so it never
                // appears twice.
                val warnings = line.problems.filterNot { it == TOO_LONG }
                // Blank lines and lines without a segment keep their end time and only lose the
                // marker.
                if (line.text.isBlank() || segment == null) return@map line.copy(problems = warnings)
                val tempo = Timeline.tempo(segment.durationMs, line.limitMs - line.startMs)
                // The end is the start plus the played length after tempo; 5000 ms at tempo 1.25
                // gives start+4000, and the 1 ms floor keeps the end after the start.
                val end = line.startMs + maxOf(1L, (segment.durationMs / tempo).toLong())
                val stillLong = Timeline.tooLong(segment.durationMs, line.startMs, line.limitMs)
                line.copy(
                    endMs = end,
                    problems = if (stillLong) warnings + TOO_LONG else warnings
                )
            })
            ai.saveScript(id, script)
            // Numbers in the message are 1-based positions among all lines, blank ones included.
            val stillLong = script.lines.withIndex().filter { it.value.problems.contains(TOO_LONG) }
            if (stillLong.isNotEmpty()) {
                val numbers = stillLong.joinToString("、") { (it.index + 1).toString() }
                error("第 $numbers 句配音后仍然放不进时间（已标黄），请删减文字后再点「配音并导出」；已完成的配音会复用")
            }
            progress("准备原声音轨")
            val spoken = script.spoken.map { line ->
                val segment = segments[line.id]!!
                val copy = segment.copy(line = line)
                val tempo = Timeline.tempo(copy.durationMs, line.limitMs - line.startMs)
                // Only segments needing more than 0.1% speed-up are stretched into a separate
                // .fast.pcm file; the copy carries the rewritten line so the mix uses current
                // timing.
                if (tempo > 1.001) PcmAudio.stretch(copy, tempo, File(projectDir, "tts-${line.id}.fast.pcm").also { temporary += it }) else copy
            }
            val source48k = File(projectDir, "mix-source.pcm").also { temporary += it }
            val soundtrack = File(projectDir, "mix-soundtrack.wav").also { temporary += it }
            PcmAudio.decode(source, source48k)
            store.updateTask(id, TaskState(Stage.EXPORT, WorkStatus.RUNNING))
            PcmAudio.mix(source48k, spoken, project.durationMs, soundtrack, progress)

            val key = AiData.exportKey(script, options)
            val exportKey = ExportPlan.exportKey(key, settings)
            val subtitle = Timeline.srt(script.lines).toByteArray(Charsets.UTF_8)
            // Subtitles are committed under the script-and-options key without the export
            // settings, so a settings change does not invalidate them.
            store.commitArtifact(id, "narration-srt", key, subtitle)
            // Rendering writes to a partial file, and commitCompletedFile registers it under the
            // export key only after render returns.
            val partial = File(projectDir, "narrated.partial.mp4")
            VideoExport(context, store).render(
                source = source,
                partial = partial,
                durationMs = project.durationMs,
                audio = soundtrack,
                settings = settings,
                cues = ExportPlan.cues(script.lines),
                progress = progress
            )
            store.commitCompletedFile(id, "narrated-export", exportKey, partial)
            val voiceMs = spoken.sumOf { it.durationMs }
            // Integer percent of narration over video length, floored; 30000 ms of voice in 120000
            // ms gives 25, and maxOf avoids division by zero.
            val percent = (voiceMs * 100 / maxOf(1L, project.durationMs))
            store.updateTask(
                id,
                TaskState(
                    Stage.EXPORT,
                    WorkStatus.COMPLETED,
                    "解说视频和字幕已完成（旁白约占 $percent%），可保存或分享"
                )
            )
        } finally {
            // Runs on success, failure or cancellation; it removes scratch pcm and wav files,
            // while the cached tts artifacts remain in the store.
            temporary.forEach { it.delete() }
        }
    }

    /**
     * Returns the stored artifact file rather than the fresh bytes, so callers read cached and new
     * audio the same way.
     */
    private suspend fun synthesize(
        id: String,
        speech: suspend (TtsRequest) -> ByteArray,
        options: AiOptions,
        line: NarrationLine
    ): File {
        val key = TtsText.cacheKey(options, line)
        val name = "tts:${line.id}"
        store.reusableArtifact(id, name, key)?.let { return it }
        var attempt = 1
        while (true) {
            try {
                val request = TtsText.request(options, line.text, line.tone)
                val wav = speech(request)
                store.commitArtifact(id, name, key, wav)
                return requireNotNull(store.reusableArtifact(id, name, key))
            } catch (e: ServiceException) {
                // 限流时按指数退避重试
                if (e.kind != ServiceErrorKind.RATE_LIMITED || attempt >= 4) throw e
                // Waits 2 s, 4 s, then 8 s; a fourth rate-limited failure is rethrown, so there
                // are at most four requests, and any other error fails at once.
                delay((1L shl attempt) * 1000)
                attempt++
            }
        }
    }

    private suspend fun shorten(
        id: String,
        chat: BailianClient,
        options: AiOptions,
        line: NarrationLine,
        prompt: String
    ): String {
        // The key hashes a version tag, region, model and the full prompt, so changing any of them
        // asks the model again.
        val key = ProjectStore.sha256(
            "shorten-v2\n${options.region}\n${options.writerModel}\n$prompt".toByteArray(Charsets.UTF_8)
        )
        val name = "shorten:${line.id}"
        store.reusableArtifact(id, name, key)?.let { return it.readText() }
        val raw = chat.chatText(options.writerModel, prompt, NarrationWriting.TEMPERATURE)
        val parsed = NarrationStyles.parseShortened(raw)
        // An empty parse is not cached, so the next run asks the model again.
        if (parsed.isNotEmpty()) store.commitArtifact(id, name, key, parsed.toByteArray(Charsets.UTF_8))
        return parsed
    }

    companion object {
        /**
         * This text is stored in each line's problems list, so saved scripts carry it and the
         * recompute step matches on it exactly.
         */
        const val TOO_LONG = "这句太长，建议删字"
    }
}
