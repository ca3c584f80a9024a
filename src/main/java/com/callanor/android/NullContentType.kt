package com.callanor.android

/** Content type used when the list gives none: every item gets null. */
private val NullContentType: (Any?) -> Any? = { null }
