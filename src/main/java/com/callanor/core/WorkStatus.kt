/*
 * Six serializable status values, which kotlinx serialization encodes by constant name.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
enum class WorkStatus {
    IDLE,
    RUNNING,
    INTERRUPTED,
    WAITING,
    FAILED,
    COMPLETED,
}
