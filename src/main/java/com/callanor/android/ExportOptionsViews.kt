/*
 * Shows a bottom sheet that edits one ExportSettings value, plus a function that draws a single
 * video frame with a sample subtitle on it. The sheet seeds the settings from ExportPreferences
 * once, and every control replaces them with a modified copy. Three produceState blocks react to
 * that state: one probes the source file, one builds a size estimate, and one renders a preview
 * bitmap; each restarts when its keys change. Only the export button writes the edited settings
 * back to preferences and hands them to onSaved, while dismissing leaves preferences untouched.
 * renderPreview scales a decoded frame to at most 720 pixels wide and overlays a subtitle
 * positioned by ExportPlan.layout on those scaled dimensions.
 */
package com.callanor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.callanor.core.ExportPlan
import com.callanor.core.ExportQuality
import com.callanor.core.ExportResolution
import com.callanor.core.ExportSettings
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Bottom sheet for editing export settings, with a live preview when a source video is given. */
@Composable
fun ExportOptionsSheet(
    file: File?,
    sampleText: String,
    previewAtMs: Long,
    onDismiss: () -> Unit,
    onSaved: (ExportSettings) -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered, so prefs.settings() is read only once per composition and later preference
    // changes do not reseed the sheet while it is open.
    val prefs = remember { ExportPreferences(ctx) }
    // The State object is kept alongside the delegated property because the background calls below
    // receive the state itself rather than a snapshot of the settings.
    val settingsState = remember { mutableStateOf(prefs.settings()) }
    var settings by settingsState

    // Probe the source video off the main thread; stays null without a source file.
    val probe by produceState<VideoReencode.Probe?>(null, file) {
        // The block is keyed on file, so opening a different file starts a new probe; with no file
        // the value stays null.
        value = file?.let { withContext(Dispatchers.IO) { probeFile(it) } }
    }
    // A local copy is needed because a delegated property cannot be smart-cast, and the code below
    // relies on p being non-null after checks.
    val p = probe
    // This is false until a probe exists, so with no file, or while probing, the sheet treats the
    // export as a copy.
    val reencodes = p?.let {
        !ExportPlan.copiesVideo(
            settings.subtitles, it.width, it.height, settings.resolution,
        )
    } ?: false

    // When re-encoding, the estimate uses a sampled encode's bit rate instead of the
    // source bit rate.
    val estimate by produceState<String?>(
        initialValue = null, p, reencodes, settings.resolution, settings.quality,
    ) {
        value = null
        // Without a probe there is nothing to size, so the estimate stays null.
        val probe = p ?: return@produceState
        val orig = ExportPlan.formatBytes(probe.fileBytes)
        // On the copy path the estimate uses only the source duration and bit rate, with no sample
        // encode.
        if (!reencodes) {
            val size = ExportPlan.estimateBytes(probe.durationMs, probe.videoBitRate)
            value = "预计文件大小：约 ${ExportPlan.formatBytes(size)}（原视频 $orig）"
            return@produceState
        }
        // Any failure of the sample encode ends as null and the fallback message; it never blocks
        // export. A run cancelled by a changed setting writes nothing over the newer estimate.
        val choice = runCatching {
            withContext(Dispatchers.IO) {
                estimateChoice(ctx, file, probe, settingsState)
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // A null choice and a null sampledBitRate both lead to the same fallback message.
        value = choice?.sampledBitRate?.let { bps ->
            val size = ExportPlan.estimateBytes(probe.durationMs, bps)
            "预计文件大小：约 ${ExportPlan.formatBytes(size)}（原视频 $orig）"
        } ?: "预计文件大小估算失败（不影响导出）。"
    }

    // Live preview: one spec change (a slider drag fires per step) cancels the
    // previous render, so dragging never queues stale decode work.
    val previewImage by produceState<Bitmap?>(
        initialValue = null,
        p, settings.subtitles, settings.fontSize,
        settings.color, settings.outline, settings.shadow, settings.verticalPosition,
    ) {
        val probe = p ?: return@produceState
        // Because produceState restarts on every key change, this delay also acts as a debounce: a
        // drag only renders once 150 ms pass without a newer change. Resolution and quality are
        // not keys, so changing them never re-renders the preview.
        delay(150)
        // The old bitmap is not cleared, so the previous preview stays visible until the new one
        // replaces it.
        value = withContext(Dispatchers.Default) {
            previewBitmap(file, probe, sampleText, previewAtMs, settingsState)
        }
    }

    // Skipping the partial state opens the sheet fully expanded.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        // Scrolling is needed because the subtitle, resolution and quality sections together can
        // be taller than the sheet.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("导出画面", style = MaterialTheme.typography.titleLarge)

            // With no file there is no probe, so this hint replaces both the preview and the size
            // estimate.
            if (file == null) {
                Text(
                    "字幕样式、分辨率、画质对所有项目生效。打开一个项目再设置，"
                        + "可以看到真实画面预览和预计大小。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Nothing is drawn until the first render finishes, or when the render yields null.
            previewImage?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "字幕预览",
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // copiesVideo takes the subtitle flag, so toggling it can flip reencodes and
                // restart the estimate.
                Switch(
                    checked = settings.subtitles,
                    onCheckedChange = { settings = settings.copy(subtitles = it) },
                )
                Text(
                    "把旁白字幕烧进画面",
                    modifier = Modifier.padding(start = 8.dp),
                )
            }

            // Style values are kept when subtitles are switched off; the controls are only hidden.
            if (settings.subtitles) {
                Text("字号 ${settings.fontSize.roundToInt()}", style = MaterialTheme.typography.bodySmall)
                // Rounding makes every change a whole step, for example 23.6 becomes 24.0, which
                // matches the rounded label.
                Slider(
                    value = settings.fontSize.toFloat(),
                    onValueChange = {
                        settings = settings.copy(fontSize = it.roundToInt().toDouble())
                    },
                    valueRange = ExportSettings.FONT_SIZE_MIN.toFloat()..ExportSettings.FONT_SIZE_MAX.toFloat(),
                )
                // The position is a fraction shown as a percentage, for example 0.08 shows as 8%.
                Text(
                    "离底边 ${(settings.verticalPosition * 100).roundToInt()}%",
                    style = MaterialTheme.typography.bodySmall,
                )
                // For example, a raw slider value of 0.1234 becomes 12.34, rounds to 12, and is
                // stored as 0.12.
                Slider(
                    value = settings.verticalPosition.toFloat(),
                    onValueChange = {
                        // Quantize to 1% — the preview re-renders per slider step.
                        settings = settings.copy(
                            verticalPosition = (it * 100).roundToInt() / 100.0,
                        )
                    },
                    valueRange = ExportSettings.POSITION_MIN.toFloat()..ExportSettings.POSITION_MAX.toFloat(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Matching ignores case, so a stored color that differs from a palette entry
                    // only in letter case still marks that swatch as selected.
                    for (hex in ExportSettings.palette) {
                        val selected = settings.color.equals(hex, ignoreCase = true)
                        // OR-ing with 0xFF000000 sets the top byte, so the swatch is opaque
                        // whatever alpha bits the parsed value carries.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(
                                    Color(
                                        ExportSettings.parseColor(hex)!!
                                            .toLong() or 0xFF000000,
                                    ),
                                )
                                .border(
                                    if (selected) 3.dp else 1.dp,
                                    if (selected) MaterialTheme.colorScheme.primary
                                    else Color.Gray,
                                    CircleShape,
                                )
                                .clickable {
                                    // The palette string is stored as is, so later comparisons see
                                    // exactly this entry.
                                    settings = settings.copy(color = hex)
                                },
                        )
                    }
                }
                // Outline and shadow are independent flags, so both can be on at the same time.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = settings.outline,
                        onCheckedChange = {
                            settings = settings.copy(outline = it)
                        },
                    )
                    Text("描边")
                    Checkbox(
                        checked = settings.shadow,
                        onCheckedChange = { settings = settings.copy(shadow = it) },
                    )
                    Text("阴影")
                }
            }

            // The section is hidden while a file is still being probed (file set, p null). It is
            // shown with no file so that the shared defaults can be edited.
            if (p != null || file == null) {
                Text("分辨率", style = MaterialTheme.typography.titleSmall)
                // With a probe, the list is limited to what ExportPlan.available allows for the
                // source size; without one, every entry is offered.
                val options = if (p != null) {
                    ExportPlan.available(p.width, p.height)
                } else {
                    ExportResolution.entries.toList()
                }
                for (option in options) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = settings.resolution == option,
                                onClick = {
                                    settings = settings.copy(resolution = option)
                                },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onClick set to null, the Row's selectable handles the tap, so the
                        // whole row acts as one target.
                        RadioButton(
                            selected = settings.resolution == option,
                            onClick = null,
                        )
                        Text(
                            text = if (p != null) {
                                ExportPlan.resolutionLabel(p.width, p.height, option)
                            } else {
                                // No source size is known here, so the labels describe the rule
                                // instead of concrete pixel sizes.
                                when (option) {
                                    ExportResolution.ORIGINAL -> "与原视频相同"
                                    else -> "短边 ${option.shortSide}p（原片更小时不放大）"
                                }
                            },
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }

                Text("画质", style = MaterialTheme.typography.titleSmall)
                // Quality is locked when the probed source would be copied. It stays enabled with
                // no file because the export path cannot be decided yet.
                val qualityEnabled = reencodes || p == null
                for (option in ExportQuality.entries) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = settings.quality == option,
                                enabled = qualityEnabled,
                                onClick = {
                                    settings = settings.copy(quality = option)
                                },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = settings.quality == option,
                            onClick = null,
                            enabled = qualityEnabled,
                        )
                        Text(
                            option.displayName,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                // The copy-or-re-encode note and the size estimate both need a probe, so they
                // appear only for an opened file.
                if (p != null) {
                    Text(
                        if (!reencodes) {
                            "不加字幕、分辨率不变：画面直接复制原片，画质和大小都和原视频一样。"
                        } else {
                            "画面要重新压缩：手机上比较耗电、耗时。"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A null estimate covers both the first computation and any recompute after a
                    // setting change.
                    Text(
                        estimate ?: "正在估算文件大小…",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    content = cancelLabel,
                )
                // Saving comes first, so preferences already hold these settings when onSaved
                // runs.
                Button(
                    onClick = {
                        prefs.save(settings)
                        onSaved(settings)
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("导出") }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** One frame of [file] with the given settings' subtitle burned in. */
@Throws(IOException::class)
internal fun renderPreview(
    file: File,
    probe: VideoReencode.Probe,
    settings: ExportSettings,
    sampleText: String,
    atMs: Long,
): Bitmap? {
    // Only the width is bounded. A 1920×1080 source scales by 0.375 to 720×405, while 720×1280 or
    // anything narrower keeps scale 1.0.
    val scale = minOf(1.0, 720.0 / probe.width) // preview cost is bounded
    // The minimum of 2 keeps each dimension at least 2 pixels for very small sources.
    val w = (probe.width * scale).roundToInt().coerceAtLeast(2)
    val h = (probe.height * scale).roundToInt().coerceAtLeast(2)
    // release runs in finally even when setDataSource throws, and that exception propagates. A
    // null frame makes the whole function return null.
    val frame = MediaMetadataRetriever().run {
        try {
            setDataSource(file.absolutePath)
            // The retriever takes microseconds, hence × 1000. With OPTION_CLOSEST_SYNC the frame
            // comes from a sync frame near atMs, not necessarily the exact time.
            getScaledFrameAtTime(
                atMs * 1000,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                w, h,
            )
        } finally {
            release()
        }
    } ?: return null
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    // The destination rect stretches the frame to exactly w×h, even if the decoded frame differs
    // in size.
    canvas.drawBitmap(frame, null, Rect(0, 0, w, h), null)
    // With subtitles off or blank sample text, the plain scaled frame is returned.
    if (settings.subtitles && sampleText.isNotBlank()) {
        // Same layout derivation as the export, applied to the scaled dimensions.
        val layout = ExportPlan.layout(w, h, settings)
        val sub = SubtitleOverlay(emptyList(), layout)
        val bmp = sub.render(sampleText)
        // The bitmap is centred horizontally, for example w 720 and width 400 give x = 160.
        val x = (w - bmp.width) / 2f
        // Anchor the bitmap's bottom at h - marginV + padding.
        val y = (h - layout.marginV + sub.padding - bmp.height).toFloat()
        canvas.drawBitmap(bmp, x, y, null)
    }
    return out
}
