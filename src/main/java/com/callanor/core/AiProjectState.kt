/*
 * Serializable project settings: a generation string, options, and a speech-skip flag that
 * defaults to false.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
internal data class AiProjectState(
    val generation: String,
    val options: AiOptions,
    val skipSpeech: Boolean = false,
) {
    /**
     * For example, hash abc with generation g1 gives script-v2:abc:g1.
     */
    fun scriptKey(sourceSha256: String): String = "script-v2:$sourceSha256:$generation"
}
