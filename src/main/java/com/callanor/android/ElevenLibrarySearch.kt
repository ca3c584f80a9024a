package com.callanor.android

import androidx.compose.runtime.MutableState
import com.callanor.core.ElevenLabsApi
import com.callanor.core.TtsVoice

/** One library search (query via a [ElevenLabsApi.LibraryQuery], first page), returning the
 *  voices of that page. */
internal suspend fun elevenLibrarySearch(
    client: ElevenLabsClient,
    search: MutableState<String>,
    language: MutableState<String>,
): List<TtsVoice> = client.searchLibrary(
    ElevenLabsApi.LibraryQuery(search.value, language.value),
    0,
).voices
