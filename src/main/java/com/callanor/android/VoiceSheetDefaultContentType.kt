/*
 * Ignores whatever it is given and always yields null.
 */
package com.callanor.android

internal object VoiceSheetDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
