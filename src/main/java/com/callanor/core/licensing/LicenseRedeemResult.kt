/*
 * Redeem reply fields, each nullable, so any may be absent.
 */
package com.callanor.core.licensing

data class LicenseRedeemResult(
    val isPro: Boolean?,
    val planType: String?,
    val isLifetime: Boolean?,
    val expiresAt: String?,
    val statusText: String?
)
