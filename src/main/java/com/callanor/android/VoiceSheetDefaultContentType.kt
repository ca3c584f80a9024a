/*
 * Ignores whatever it is given and always yields null.
 */
package com.callanor.android

private object VoiceSheetDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
