package com.callanor.android

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import com.callanor.core.AiData
import com.callanor.core.AiOptions
import com.callanor.core.DeepSeekApi
import com.callanor.core.GeminiApi
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationPlanner
import com.callanor.core.NarrationStyles
import com.callanor.core.NarrationWriting
import com.callanor.core.Project
import com.callanor.core.ProjectStore
import com.callanor.core.SceneAnalysis
import com.callanor.core.SceneSheet
import com.callanor.core.ServiceErrorKind
import com.callanor.core.ServiceException
import com.callanor.core.SpeechSegment
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.VisionProviders
import com.callanor.core.WorkStatus
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

/**
 * 生成解说稿：识别原声 → 分段理解画面 → 规划旁白窗口 → 写稿、体检、重写 → 保存。
 * 原声、每段画面、事实表和写稿草稿都按输入存成 artifact，中断后再跑直接复用。
 */
class NarrationGenerator(internal val context: Context, internal val store: ProjectStore) {
    private val files = AiProjectFiles(store)
    private val preferences = AiPreferences(context)

    /** 一家视觉服务：给 prompt 加前言、准备一段的输入（抽帧或裁片段），再描述这段画面。 */
    class Vision(
        val id: String,
        val name: String,
        val model: String,
        val prompt: (String) -> String,
        val prepare: suspend (Context, MediaMetadataRetriever, Project, File, File, Int, Double, Double) -> VisionInput,
        val describe: suspend (VisionInput, String) -> String,
    )

    /** 一段的视觉输入：抽出的帧（千问、DeepSeek），或裁好的片段（Gemini，用完即删）。 */
    class VisionInput(val frames: List<BailianClient.Frame>, val clip: File?)

    suspend fun generate(id: String, report: (String) -> Unit) {
        val state = requireNotNull(files.state(id)) { "请先选好文风，再生成解说稿" }
        val options = state.options
        val project = store.read(id)
        val source = File(store.directory(id), project.sourceFile)
        val bailian = BailianClient(preferences.apiKey(), options) { preferences.baseUrl("bailian", it) }
        // 本代的事实表已存好时，识别和理解画面都不再重做。
        val sheet = files.sceneSheet(id) ?: analyze(
            id, project, source,
            if (state.skipSpeech) emptyList() else recognize(id, project, source, report),
            vision(options, bailian), report,
        ).also { files.saveSceneSheet(id, it) }
        write(id, project, sheet, options, state.scriptKey(project.sourceSha256), bailian, report)
    }

    private suspend fun recognize(id: String, project: Project, source: File, report: (String) -> Unit): List<SpeechSegment> {
        store.updateTask(id, TaskState(Stage.RECOGNIZE, WorkStatus.RUNNING))
        val speech = files.speech(id) ?: SpeechRecognizer(context).recognize(source, project.durationMs, store.directory(id)) { step, fraction ->
            report("$step ${(fraction * 100).roundToInt()}%")
        }.also { files.saveSpeech(id, it) }
        return speech.segments
    }

    private suspend fun analyze(
        id: String, project: Project, source: File, speech: List<SpeechSegment>, vision: Vision, report: (String) -> Unit,
    ): SceneSheet {
        store.updateTask(id, TaskState(Stage.ANALYZE, WorkStatus.RUNNING))
        val duration = project.durationMs / 1000.0
        val chunks = SceneAnalysis.planChunks(duration)
        val failure = AtomicReference<Exception?>(null)
        val clipDir = File(context.cacheDir, "vision-$id").apply { mkdirs() }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(source.path)
            report("理解画面（${vision.name}）0/${chunks.size}")
            val parts = analyzeChunks(
                id, source, project, chunks, speech, vision, report,
                Semaphore(PARALLEL_CHUNKS), AtomicInteger(), failure, Mutex(), retriever, clipDir,
            )
            // 有一段失败，整次理解画面就按第一个失败结束；成功的段已各自缓存。
            failure.get()?.let { throw it }
            return SceneAnalysis.sheet(parts.requireNoNulls(), chunks.map { it.first }, duration, vision.model, speech)
        } finally {
            retriever.release()
            clipDir.deleteRecursively()
        }
    }

    private fun vision(options: AiOptions, bailian: BailianClient): Vision {
        val names = VisionProviders.all.toMap()
        return when (options.visionProvider) {
            VisionProviders.GEMINI -> Vision(
                VisionProviders.GEMINI, names.getValue(VisionProviders.GEMINI), options.geminiModel, { it }, ::cutClip,
                GeminiVisionCallback(GeminiClient(preferences.apiKey("gemini"), preferences.baseUrl("gemini", GeminiApi.BASE_URL)), options),
            )
            // DeepSeek 把 prompt 放在图片前面，所以加上说明图片的前言。
            VisionProviders.DEEPSEEK -> Vision(
                VisionProviders.DEEPSEEK, names.getValue(VisionProviders.DEEPSEEK), options.deepseekModel,
                { SceneAnalysis.FRAMES_HEADER + it }, ::extractFrames,
                DeepSeekVisionCallback(DeepSeekClient(preferences.apiKey("deepseek"), preferences.baseUrl("deepseek", DeepSeekApi.ENDPOINT)), options),
            )
            else -> Vision(
                VisionProviders.QWEN, names.getValue(VisionProviders.QWEN), options.visionModel, { it }, ::extractFrames,
                BailianVisionCallback(bailian, options),
            )
        }
    }

    /** 缓存键里的秒数，保留三位小数。 */
    internal fun fmt(seconds: Double): String = String.format(Locale.ROOT, "%.3f", seconds)

    /**
     * 描述一段画面并解析成事实表；回复解析不了、或遇到可重试的服务错误时最多试 [DESCRIBE_ATTEMPTS] 次，
     * Key、欠费、审核这类错误直接抛出。
     */
    internal suspend fun describeWithRetry(duration: Double, describe: suspend () -> String): SceneAnalysis.ChunkResult {
        var attempt = 1
        while (true) {
            try {
                return SceneAnalysis.parse(describe(), duration)
            } catch (error: ServiceException) {
                if (error.kind !in RETRYABLE || attempt >= DESCRIBE_ATTEMPTS) throw error
            } catch (error: IllegalArgumentException) {
                if (attempt >= DESCRIBE_ATTEMPTS) throw error
            }
            delay(RETRY_DELAY_MS * attempt)
            attempt++
        }
    }

    private suspend fun write(
        id: String, project: Project, sheet: SceneSheet, options: AiOptions, scriptKey: String,
        bailian: BailianClient, report: (String) -> Unit,
    ) {
        store.updateTask(id, TaskState(Stage.WRITE, WorkStatus.RUNNING))
        val windows = NarrationPlanner.plan(sheet, options.density)
        check(windows.isNotEmpty()) { "视频里没有找到能放下旁白的空档" }
        val style = options.style
        val prompt = NarrationStyles.composePrompt(style, options.customStyle, options.openingHook, windows, sheet.durationSeconds)
        // 草稿按本代和 prompt 存：中断后从下一轮接着写，prompt 一变就重写。
        val key = NarrationWriting.draftKey(prompt)
        val draftInput = "$scriptKey\n$key"
        var draft = store.reusableArtifact(id, DRAFT, draftInput)
            ?.let { AiData.json.decodeFromString(NarrationWriting.Draft.serializer(), it.readText()) }
            ?: NarrationWriting.Draft(key, 0, emptyMap())
        var issues = NarrationWriting.check(windows, draft.texts, sheet, style)
        while (draft.nextRound == 0 || (issues.any { it.hard } && draft.nextRound <= NarrationWriting.MAX_REWRITE_ROUNDS)) {
            val texts = if (draft.nextRound == 0) {
                report("写解说稿")
                NarrationWriting.parse(
                    bailian.chatStream(options.writerModel, prompt, NarrationWriting.TEMPERATURE) { report("写解说稿 $it 字") },
                )
            } else {
                report("修改解说稿（第 ${draft.nextRound} 轮）")
                // 只改有问题的句子；回复里漏掉的 id 保留上一版。
                draft.texts + NarrationWriting.parse(
                    bailian.chatText(options.writerModel, NarrationWriting.rewritePrompt(prompt, windows, draft.texts, issues), NarrationWriting.TEMPERATURE),
                )
            }
            draft = NarrationWriting.Draft(key, draft.nextRound + 1, texts)
            store.commitArtifact(id, DRAFT, draftInput, AiData.json.encodeToString(NarrationWriting.Draft.serializer(), draft).toByteArray())
            issues = NarrationWriting.check(windows, texts, sheet, style)
        }
        val document = NarrationDocument(NarrationWriting.buildLines(windows, draft.texts, issues, style)).validate(project.durationMs)
        files.saveScript(id, document)
        store.updateTask(id, TaskState(Stage.WRITE, WorkStatus.COMPLETED, "解说稿已生成"))
    }

    private companion object {
        const val DRAFT = "script-draft"
        const val PARALLEL_CHUNKS = 3
        const val DESCRIBE_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 2_000L
        val RETRYABLE = setOf(
            ServiceErrorKind.TIMEOUT, ServiceErrorKind.NETWORK, ServiceErrorKind.RATE_LIMITED,
            ServiceErrorKind.BAD_RESPONSE, ServiceErrorKind.STREAM_INTERRUPTED, ServiceErrorKind.TRUNCATED,
        )

        /** 按 [SceneAnalysis.frameTimes] 抽帧，长边缩到 [VisionClips.LONG_SIDE] 再转成 JPEG base64；帧时间是段内秒。 */
        @Suppress("UNUSED_PARAMETER")
        suspend fun extractFrames(
            context: Context, retriever: MediaMetadataRetriever, project: Project, source: File, clipDir: File,
            index: Int, start: Double, end: Double,
        ): VisionInput {
            val frames = SceneAnalysis.frameTimes(end - start).mapNotNull { time ->
                retriever.getFrameAtTime(((start + time) * 1_000_000).roundToLong(), MediaMetadataRetriever.OPTION_CLOSEST)
                    ?.let { BailianClient.Frame(time, jpeg(it)) }
            }
            check(frames.isNotEmpty()) { "没能从视频里取出画面" }
            return VisionInput(frames, null)
        }

        private fun jpeg(frame: Bitmap): String {
            val scale = minOf(1f, VisionClips.LONG_SIDE.toFloat() / maxOf(frame.width, frame.height))
            val scaled = Bitmap.createScaledBitmap(
                frame, (frame.width * scale).roundToInt().coerceAtLeast(1), (frame.height * scale).roundToInt().coerceAtLeast(1), true,
            )
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }

        /** 裁出这一段的无声小片段交给 Gemini。 */
        @Suppress("UNUSED_PARAMETER")
        suspend fun cutClip(
            context: Context, retriever: MediaMetadataRetriever, project: Project, source: File, clipDir: File,
            index: Int, start: Double, end: Double,
        ): VisionInput {
            val clip = File(clipDir, "chunk-$index.mp4")
            VisionClips.cut(context, source, start, end, project.width, project.height, clip)
            return VisionInput(emptyList(), clip)
        }
    }
}
