/*
 * Returns contentType(items[index]), so index 0 gives the content type of the first voice.
 */
package com.callanor.android

import com.callanor.core.AliyunVoice

private class VoiceSheetContentTypeMapper2(
    private val contentType: (AliyunVoice) -> Any?,
    private val items: List<AliyunVoice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
