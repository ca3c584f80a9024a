package com.callanor.android

import androidx.compose.runtime.MutableState

import com.callanor.core.NarrationLine

/** Tapping a row expands it, or collapses it if it is already expanded. */
internal class ExpandLineToggle(
    private val line: NarrationLine,
    private val expandedLine: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Only one row can be expanded at a time, since one id is stored.
        expandedLine.value = if (expandedLine.value == line.id) null else line.id
    }
}
