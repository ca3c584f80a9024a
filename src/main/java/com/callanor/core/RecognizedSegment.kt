package com.callanor.core

/** One recognized speech segment; `language` may be null. */
data class RecognizedSegment(
    val start: Double,
    val end: Double,
    val text: String,
    val language: String?,
)
