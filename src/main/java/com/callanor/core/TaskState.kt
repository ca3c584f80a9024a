/*
 * Serializable snapshot of a task's stage, work status and optional message.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class TaskState(
    val stage: Stage = Stage.IMPORT,
    val status: WorkStatus = WorkStatus.IDLE,
    val message: String? = null,
)
