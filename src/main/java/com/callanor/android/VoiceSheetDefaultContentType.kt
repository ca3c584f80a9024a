/*
 * Ignores whatever it is given and always yields null.
 */
package com.callanor.android

internal object VoiceSheetDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
