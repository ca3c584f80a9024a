/*
 * Carries one subtitle cue: millisecond start and end bounds plus text.
 */
package com.callanor.core

data class SubtitleCue(val startMs: Long, val endMs: Long, val text: String)
