/*
 * Serializable cache entry holding speech segments and an optional language.
 */
package com.callanor.core

import kotlinx.serialization.Serializable

@Serializable
data class SpeechCache(
    val segments: List<SpeechSegment>,
    val language: String? = null,
) {
    companion object {
        /**
         * The key changes when either the source hash or the first model file's hash changes.
         */
        fun key(sourceSha256: String) =
            "speech-v1\n$sourceSha256\n${SenseVoiceModel.files[0].sha256}"
    }
}
