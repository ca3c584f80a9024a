package com.callanor.android

import androidx.compose.runtime.MutableState

import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine

/** Swapping an edited line keeps the rest of the working document untouched. */
internal class ReplaceEditedLine(
    private val script: NarrationDocument,
    private val edited: MutableState<List<NarrationLine>?>,
    private val line: NarrationLine,
) : (NarrationLine) -> Unit {
    override fun invoke(changed: NarrationLine) {
        // Before the first edit there is no working copy, so the script's lines seed it.
        val current = edited.value ?: script.lines
        edited.value = current.map { if (it.id == line.id) changed else it }
    }
}
