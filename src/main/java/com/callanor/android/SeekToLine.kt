package com.callanor.android

import androidx.compose.runtime.MutableState

import com.callanor.core.NarrationLine

import java.io.File

/** Hides the export panel when there is no exported file, then seeks to the line's start. */
internal class SeekToLine(
    private val exportedFile: File?,
    private val line: NarrationLine,
    private val showExport: MutableState<Boolean>,
    private val seek: MutableState<Seek>,
) : () -> Unit {
    override fun invoke() {
        // This can only turn the panel off, never on; it stays open only while a file exists.
        showExport.value = showExport.value && exportedFile != null
        seek.value = Seek(line.startMs)
    }
}
