/*
 * Serializable record holding a file name, its SHA-256 string, a size and an inputKey.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class Artifact(
    val fileName: String,
    val sha256: String,
    val size: Long,
    val inputKey: String
)
