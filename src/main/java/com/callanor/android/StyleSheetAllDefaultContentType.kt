package com.callanor.android

/** A `{ null }` lambda used as the default `contentType` of the style sheet's second `items` call. */
internal object StyleSheetAllDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
