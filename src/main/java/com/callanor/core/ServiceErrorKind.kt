/*
 * Names the categories of service failure, and each ServiceException carries one of them as its
 * kind.
 */
package com.callanor.core

/** Categories of service failure. */
enum class ServiceErrorKind {
    MISSING_KEY,
    INVALID_KEY,
    ARREARAGE,
    FREE_TIER,
    RATE_LIMITED,
    TIMEOUT,
    NETWORK,
    BAD_RESPONSE,
    STREAM_INTERRUPTED,
    TRUNCATED,
    CONTENT_REJECTED,
    QUOTA_EXCEEDED,
    VOICE_UNAVAILABLE,
    OTHER,
}
