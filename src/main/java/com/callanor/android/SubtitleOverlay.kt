package com.callanor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import androidx.media3.common.OverlaySettings
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

import com.callanor.core.ExportPlan
import com.callanor.core.SubtitleCue
import com.callanor.core.SubtitleLayout
import com.callanor.core.SubtitleLineBreaker

import kotlin.math.ceil

/**
 * Bitmap overlay that burns the current subtitle cue into exported video frames. Each cue is drawn
 * with its fill, outline and drop shadow; outside a cue a transparent 1x1 bitmap is shown.
 */
class SubtitleOverlay(
    private val cues: List<SubtitleCue>,
    private val layout: SubtitleLayout,
) : BitmapOverlay() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT
        textSize = layout.emPx.toFloat()
        color = layout.textColor
    }
    /**
     * Copies fill so the outline uses the same typeface and size. The stroke is centred on the
     * glyph path, so a width of outlinePx * 2 leaves outlinePx visible outside each glyph.
     */
    private val edge = Paint(fill).apply {
        color = layout.edgeColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeWidth = (layout.outlinePx * 2).toFloat()
    }
    /**
     * Solid glyphs in the edge colour, drawn offset as the body of the drop shadow.
     */
    private val edgeFill = Paint(fill).apply { color = layout.edgeColor }
    /** Margin so the stroke+drop-shadow are never clipped at a bitmap edge. */
    val padding = ceil(layout.outlinePx + layout.shadowPx).toInt() + 2

    private val empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var cachedIndex = -1
    private var cached = empty
    private var cachedSettings: OverlaySettings = settingsFor(empty)

    fun wrap(text: String): List<String> =
        SubtitleLineBreaker.wrapAll(text, layout.boxWidth) { fill.measureText(it).toDouble() }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Presentation time is in microseconds and cue lookup takes milliseconds. A negative index
        // means no cue, which shows the 1x1 empty bitmap.
        val index = ExportPlan.cueAt(cues, presentationTimeUs / 1000)
        // Re-render only when the cue changes. Bitmap and anchor settings are replaced together so
        // they always describe the same image.
        if (index != cachedIndex) {
            cached = if (index < 0) empty else render(cues[index].text)
            cachedSettings = settingsFor(cached)
            cachedIndex = index
        }
        return cached
    }

    override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings {
        getBitmap(presentationTimeUs) // ensure the anchor matches the current bitmap
        return cachedSettings
    }

    fun render(text: String): Bitmap {
        val lines = wrap(text)
        val fm = fill.fontMetrics
        val lineHeight = fm.descent - fm.ascent
        val widths = lines.map { fill.measureText(it) }
        // With outlinePx 2 and shadowPx 3, padding is 7, so a widest line of 200.4 px gives 201 +
        // 14 = 215.
        val width = ceil(widths.maxOrNull() ?: 0f).toInt() + padding * 2
        val height = ceil(lines.size * lineHeight).toInt() + padding * 2
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val shadow = layout.shadowPx.toFloat()
        val hasOutline = layout.outlinePx > 0.0
        lines.forEachIndexed { index, line ->
            val x = (width - widths[index]) / 2f
            // ascent is negative, so the first line's top sits exactly at padding.
            val baseline = padding - fm.ascent + index * lineHeight
            // Drawing order matters: shadow outline, shadow fill, then outline, then fill on top,
            // which hides the inner half of the stroke.
            if (shadow > 0f) {
                if (hasOutline) canvas.drawText(line, x + shadow, baseline + shadow, edge)
                canvas.drawText(line, x + shadow, baseline + shadow, edgeFill)
            }
            if (hasOutline) canvas.drawText(line, x, baseline, edge)
            canvas.drawText(line, x, baseline, fill)
        }
        return bitmap
    }

    private fun settingsFor(bitmap: Bitmap): OverlaySettings {
        // NDC anchor (xAnchor, yAnchor) with x=0 (centered) and OpenGL y up (+1 top). The bitmap
        // already carries `padding` of transparent ring around the glyphs, so the glyph bottom sits
        // at `marginV` above frame bottom ⇒ background anchor sits at `marginV - padding`.
        // Mapping to NDC: y = -1 + 2*(marginV-padding)/H.
        val bottomNdc = if (bitmap === empty) -1f
        else 1f - (layout.height - layout.marginV + padding) * 2f / layout.height
        return StaticOverlaySettings.Builder()
            .setOverlayFrameAnchor(0f, -1f) // bottom-center of the overlay bitmap
            .setBackgroundFrameAnchor(0f, bottomNdc)
            .build()
    }
}
