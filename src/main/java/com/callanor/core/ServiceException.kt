package com.callanor.core

import java.io.IOException

/**
 * A service failure carrying both a readable message and the raw detail, kept apart.
 */
class ServiceException(
    val kind: ServiceErrorKind,
    message: String,
    val detail: String = "",
    /** Whether any output had already been received when the failure happened. */
    val receivedOutput: Boolean = false,
) : IOException(message)
