package com.callanor.android

import android.content.Context
import com.callanor.core.AiData
import com.callanor.core.AiOptions
import com.callanor.core.AiProjectState
import com.callanor.core.ExportPlan
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine
import com.callanor.core.Project
import com.callanor.core.ProjectStore
import com.callanor.core.TtsText
import java.io.File

/**
 * Read-only inspection of a project's latest outputs. Pure store reads, so every
 * surface speaks from the same facts: a missing answer means "regenerate", and a
 * cached answer just points at the finished file.
 */
object ProjectInspector {

    /** What a project has produced, for banners, badges and the list view. */
    data class Status(
        val exported: File?,
        val everExported: Boolean,
        val everVoiced: Boolean,
        val voiced: Set<Int>,
        val missing: Int,
        /** No current export, but the narration SRT for this script and options is
         *  still current, so only the export settings have changed. */
        val onlyOptionsChanged: Boolean,
    )

    /** The options voiceover and export will actually run for this project: its own
     *  overrides, with the TTS model tracking the single global setting. */
    internal fun effectiveOptions(state: AiProjectState, global: AiOptions): AiOptions =
        state.options.copy(ttsModel = global.ttsModel)

    /** The exported video, if it is current for this document, options and settings. */
    fun exportedVideo(
        store: ProjectStore,
        id: String,
        document: NarrationDocument,
        options: AiOptions,
        settings: ExportSettings,
    ): File? = store.reusableArtifact(
        id,
        "narrated-export",
        ExportPlan.exportKey(AiData.exportKey(document, options), settings),
    )

    /** A line's voiceover mp3, if this exact line + options produced one. */
    fun voicedLine(store: ProjectStore, id: String, options: AiOptions, line: NarrationLine): File? {
        /**
         * Blank lines are never voiced, so there is no cache entry to look up.
         */
        if (line.text.isBlank()) return null
        return store.reusableArtifact(id, "tts:${line.id}", TtsText.cacheKey(options, line))
    }

    /** Derives every banner, badge and default from one pass over the store. */
    fun status(
        store: ProjectStore,
        id: String,
        lines: List<NarrationLine>,
        options: AiOptions,
        settings: ExportSettings,
        perLine: Boolean = true,
    ): Status {
        val project = store.read(id)
        val script = NarrationDocument(lines)
        val exported = exportedVideo(store, id, script, options, settings)
        // Per-line lookups are skipped when the caller only needs the summary.
        val voiced = if (!perLine) emptySet()
            else lines.filter { voicedLine(store, id, options, it) != null }.map { it.id }.toSet()
        // These two check for any past artifact under the key, current or stale, unlike the
        // reusable lookups above.
        val everExported = "narrated-export" in project.artifacts
        val everVoiced = project.artifacts.keys.any { it.startsWith("tts:") }
        // The SRT key covers script and options but not export settings, so a current SRT with no
        // current export means only the settings changed.
        val onlyOptionsChanged = exported == null &&
            exportedWithOtherOptions(store, id, script, options)
        // missing counts spoken lines without a current mp3; it is 0 when per-line lookups are
        // skipped, not a real count.
        return Status(
            exported, everExported, everVoiced, voiced,
            if (perLine) script.spoken.count { it.id !in voiced } else 0,
            onlyOptionsChanged,
        )
    }

    /** One-line state for the project list — Chinese, outcome first. */
    fun listSummary(
        context: Context,
        store: ProjectStore,
        project: Project,
    ): String {
        // A blank source hash means the import never finished, so no later state is read.
        if (project.sourceSha256.isBlank()) return "视频导入未完成"
        val files = AiProjectFiles(store)
        val state = files.state(project.id) ?: return "还没生成解说稿"
        val script = files.script(project.id) ?: return "解说稿还没生成完"
        val options = effectiveOptions(state, AiPreferences(context).options())
        val settings = ExportPreferences(context).settings()
        val status = status(store, project.id, script.lines, options, settings, perLine = false)
        val spokenLines = script.spoken.size
        // Order matters: a current export wins over any history, and never-exported is checked
        // before the options-changed case.
        return when {
            status.exported != null -> "已导出 · ${spokenLines} 句"
            !status.everExported -> "解说稿 ${spokenLines} 句 · 未配音导出"
            status.onlyOptionsChanged -> "导出选项已改，需重新导出"
            else -> "稿件已改，需重新导出"
        }
    }

    fun exportedWithOtherOptions(
        store: ProjectStore,
        id: String,
        script: NarrationDocument,
        options: AiOptions,
    ): Boolean = store.reusableArtifact(id, "narration-srt", AiData.exportKey(script, options)) != null
}
