/*
 * Adapts a per-voice contentType function to index lookup; an index outside items throws.
 */
package com.callanor.android

import com.callanor.core.AliyunVoice

internal class VoiceSheetContentType(
    private val contentType: (AliyunVoice) -> Any?,
    private val items: List<AliyunVoice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
