package com.callanor.core

import kotlinx.serialization.json.Json

internal object AiData {
    val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    fun encode(document: NarrationDocument): ByteArray =
        json.encodeToString(NarrationDocument.serializer(), document).toByteArray()

    // Hash of the voice and all spoken lines in start order; changes whenever any of them changes.
    fun exportKey(document: NarrationDocument, options: AiOptions): String {
        val source = buildString {
            // Changing this tag changes every export key, so earlier keys stop matching.
            appendLine("narrated-mix-v2")
            appendLine(TtsText.voiceIdentity(options))
            // Items sharing a startMs keep document order, since sortedBy is stable.
            document.spoken.sortedBy { it.startMs }.joinTo(this, separator = "\n") { item ->
                "${item.id}|${item.startMs}|${item.limitMs}|${item.tone}|${item.text}"
            }
        }.toByteArray()
        return ProjectStore.sha256(source)
    }
}
