/*
 * Bundles nullable project state and narration script with a speech flag and an optional error.
 */
package com.callanor.android

import com.callanor.core.AiProjectState
import com.callanor.core.NarrationDocument

internal data class Loaded(
    val state: AiProjectState?,
    val script: NarrationDocument?,
    val hasSpeech: Boolean,
    val error: String? = null,
)
