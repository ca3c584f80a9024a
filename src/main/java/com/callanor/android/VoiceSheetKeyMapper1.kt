/*
 * Turns a per-voice key function into an index lookup, so index 2 yields key(items[2]).
 */
package com.callanor.android

import com.callanor.core.AliyunVoice

private class VoiceSheetKeyMapper1(
    private val key: (AliyunVoice) -> Any?,
    private val items: List<AliyunVoice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
