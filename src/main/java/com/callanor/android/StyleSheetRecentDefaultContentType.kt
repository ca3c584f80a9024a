package com.callanor.android

/** A `{ null }` lambda used as the default `contentType` of the style sheet's first `items` call. */
internal object StyleSheetRecentDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own value.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
