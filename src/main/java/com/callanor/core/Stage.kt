/*
 * Lists seven serializable stages; declaration order fixes each constant's ordinal.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
enum class Stage { IMPORT, RECOGNIZE, ANALYZE, WRITE, VOICE, EXPORT, VERIFY }
