package com.callanor.android

import com.callanor.core.TtsVoice

/** Fetches the user's own voices ("My Voices") with the given client. */
internal suspend fun elevenMyVoices(client: ElevenLabsClient): List<TtsVoice> = client.myVoices()
