/*
 * A function that ignores its argument and always returns null.
 */
package com.callanor.android

private object VoiceSheetDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
