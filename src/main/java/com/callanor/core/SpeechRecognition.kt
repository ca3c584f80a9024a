/*
 * Maps recognized segments to speech segments, keeping end no earlier than start, trimming text
 * and dropping segments left empty.
 */
package com.callanor.core

import kotlin.math.max

fun List<RecognizedSegment>.toSpeech(): List<SpeechSegment> =
    map { it.copy(end = max(it.start, it.end), text = it.text.trim()) }
        .filter { it.text.isNotEmpty() }
        .map { SpeechSegment(it.start, it.end, it.text) }
