/*
 * Passes each speech request to the client and returns the bytes it produces.
 */
package com.callanor.android

import com.callanor.core.TtsRequest

class BailianTtsFunction(
    private val client: BailianClient,
) {
    suspend operator fun invoke(request: TtsRequest): ByteArray = client.tts(request)
}
