/*
 * Serializable voice record; only id and name must be given, and the other fields have defaults.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class AliyunVoice(
    val id: String,
    val name: String,
    val gender: String = "",
    val language: String = "",
    val desc: String = "",
    val preview: String = "",
)
