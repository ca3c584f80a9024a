/*
 * Synthesizes each speech request through the ElevenLabs client, using the voice id read from the
 * options at every call.
 */
package com.callanor.android

import com.callanor.core.AiOptions
import com.callanor.core.TtsRequest

class ElevenLabsTtsFunction(
    private val eleven: ElevenLabsClient,
    private val options: AiOptions,
) {
    suspend operator fun invoke(request: TtsRequest): ByteArray =
        eleven.synthesize(request, options.elevenVoiceId)
}
