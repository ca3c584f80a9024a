/*
 * Shared display helpers: fixed Chinese labels for pipeline stages, voices and export or narration
 * settings, duration and date formatting, and sharing a file through a FileProvider chooser.
 */
package com.callanor.android

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.callanor.core.AiOptions
import com.callanor.core.ExportQuality
import com.callanor.core.ExportResolution
import com.callanor.core.ExportSettings
import com.callanor.core.NarrationStyles
import com.callanor.core.Project
import com.callanor.core.Stage
import com.callanor.core.TtsProviders

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun stageLabel(stage: Stage): String = when (stage) {
    Stage.IMPORT -> "导入视频"
    Stage.RECOGNIZE -> "识别原声"
    Stage.ANALYZE -> "理解画面"
    Stage.WRITE -> "写解说稿"
    Stage.VOICE -> "配音"
    Stage.EXPORT -> "导出"
    Stage.VERIFY -> "校验"
}

/** Projects without an imported source restart at the import stage. */
fun resumeStage(project: Project): Stage =
    if (project.sourceSha256.isBlank()) Stage.IMPORT else project.task.stage

fun shareFile(context: Context, file: File, name: String, mime: String) {
    // The authority is the package name plus ".files" and has to match the app's declared
    // provider; name is the display name shown to the receiving app.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file, name)
    // The read-permission flag lets the chosen app open the content URI without holding file
    // access itself.
    context.startActivity(
        Intent.createChooser(Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享"),
    )
}

fun formatDuration(ms: Long): String {
    // Truncates to whole seconds: 3725000 ms gives 1:02:05, and 65000 ms gives 1:05.
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(Locale.ROOT, s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
}

/** Minutes and seconds with one decimal place, e.g. 1:05.3. */
fun formatClock(ms: Long): String =
    "%d:%04.1f".format(Locale.ROOT, ms / 60_000, ms % 60_000 / 1_000.0)

/**
 * Formats in the device's default time zone with a Chinese month and day pattern.
 */
fun formatDate(ms: Long): String =
    SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(ms))

fun voiceLabel(options: AiOptions): String =
    if (options.ttsProvider == TtsProviders.ELEVENLABS) options.elevenVoiceName.ifEmpty { options.elevenVoiceId }
    else NarrationStyles.voices.firstOrNull { it.id == options.voice }?.name ?: options.voice

fun exportLabel(settings: ExportSettings): String {
    val resolutionLabel = when (settings.resolution) {
        ExportResolution.ORIGINAL -> "原分辨率"
        ExportResolution.P1080 -> "1080p"
        ExportResolution.P720 -> "720p"
    }
    // The quality tier is only listed when subtitles are burned in or the resolution changes.
    val qualityLabel = if (settings.subtitles || settings.resolution != ExportResolution.ORIGINAL) {
        when (settings.quality) {
            ExportQuality.BALANCED -> "标准"
            ExportQuality.HIGH -> "高画质"
            ExportQuality.SMALL -> "省空间"
        }
    } else null
    // A null quality label is dropped, so original resolution without subtitles yields only two
    // parts.
    return listOfNotNull(
        if (settings.subtitles) "烧进画面" else "不烧字幕", resolutionLabel, qualityLabel,
    ).joinToString(" · ")
}

/**
 * The hook label appears only when openingHook is set.
 */
fun styleLabel(options: AiOptions): String = listOfNotNull(
    options.style.name, options.density.displayName, if (options.openingHook) "开场钩子" else null,
).joinToString(" · ")
