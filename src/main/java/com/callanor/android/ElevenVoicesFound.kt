package com.callanor.android

import com.callanor.core.TtsVoice

/** One fetched [TtsVoice] list for a given key: build the [ElevenLabsClient] from the key and
 *  the base address, run the [block], and return the voices. */
internal suspend fun elevenVoicesFound(
    key: String,
    base: String,
    block: suspend ElevenLabsClient.() -> List<TtsVoice>,
): List<TtsVoice> = ElevenLabsClient(key, base).block()
