package com.callanor.android

import com.callanor.core.TtsVoice

/** One fetched [TtsVoice] list for a given key: build the [ElevenLabsClient] from the key,
 *  run the [block], and return the voices. */
private suspend fun elevenVoicesFound(
    key: String,
    block: suspend ElevenLabsClient.() -> List<TtsVoice>,
): List<TtsVoice> = ElevenLabsClient(key).block()
