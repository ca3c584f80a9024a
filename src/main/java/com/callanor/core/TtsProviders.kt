/*
 * Provider ids paired with their display labels.
 */
package com.callanor.core

object TtsProviders {
    const val ALIYUN = "aliyun"
    const val ELEVENLABS = "elevenlabs"

    val all = listOf(
        ALIYUN to "阿里云百炼",
        ELEVENLABS to "ElevenLabs",
    )
}
