/*
 * Describes one selectable voice and its preview link.
 */
package com.callanor.core

data class TtsVoice(
    val id: String,
    val name: String,
    val language: String,
    val gender: String,
    val description: String,
    val previewUrl: String,
    val source: String,
)
