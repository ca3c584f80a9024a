/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package com.callanor.android

import com.callanor.core.AliyunVoice

private class VoiceSheetKeyMapper2(
    private val key: (AliyunVoice) -> Any?,
    private val items: List<AliyunVoice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
