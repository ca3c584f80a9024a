/*
 * Shared helpers for service clients: a JSON media type and a check that rejects blank API keys.
 */
package com.callanor.android

import com.callanor.core.ServiceErrorKind
import com.callanor.core.ServiceException
import okhttp3.MediaType.Companion.toMediaType

internal val JSON = "application/json; charset=utf-8".toMediaType()

internal fun requireKey(key: String, service: String): String {
    // Callers get the key without surrounding whitespace: " abc " yields "abc", while "  " throws
    // MISSING_KEY.
    val trimmed = key.trim()
    if (trimmed.isEmpty()) {
        throw ServiceException(
            ServiceErrorKind.MISSING_KEY,
            "还没有填写 $service API Key，请在「设置 › 服务与 Key」里填写。",
        )
    }
    return trimmed
}
