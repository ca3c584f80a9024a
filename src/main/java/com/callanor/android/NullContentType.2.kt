package com.callanor.android

/**
 * Every item gets a null content type, so all rows count as one type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
