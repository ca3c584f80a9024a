/*
 * Holds one project's metadata as a serializable record: source media hash, size and dimensions,
 * plus task state and string-keyed artifacts.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

/**
 * When decoding, defaulted properties such as schemaVersion, sourceUri, task and artifacts may be
 * absent and fall back to their defaults.
 */
@Serializable
data class Project(
    val schemaVersion: Int = 1,
    val id: String,
    val displayName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val sourceFile: String = "source.media",
    val sourceSha256: String,
    val sourceBytes: Long,
    val sourceUri: String = "",
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val task: TaskState = TaskState(),
    val artifacts: Map<String, Artifact> = emptyMap(),
)
