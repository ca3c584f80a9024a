/*
 * Snapshot of cached license state: pro flag, status text, remaining days, offline code, and
 * lifetime and expiry details, with an all-empty default.
 */
package com.callanor.core.licensing

data class LicenseCacheData(
    val isPro: Boolean,
    val statusText: String?,
    val daysRemaining: Int?,
    val offlineCode: String?,
    val isLifetime: Boolean = false,
    val expiresAt: String? = null,
    val isExpired: Boolean = false,
) {
    companion object {
        /**
         * Non-pro state with every nullable field null and both other flags false.
         */
        val EMPTY = LicenseCacheData(
            isPro = false,
            statusText = null,
            daysRemaining = null,
            offlineCode = null,
            isLifetime = false,
            expiresAt = null,
            isExpired = false
        )
    }
}
