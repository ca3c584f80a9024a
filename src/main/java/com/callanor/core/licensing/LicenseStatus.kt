package com.callanor.core.licensing

/** 授权状态。 */
data class LicenseStatus(
    val isPro: Boolean,
    val planType: String? = null,
    val isLifetime: Boolean? = null,
    val expiresAt: String? = null,
    val daysRemaining: Int? = null,
    val statusText: String? = null,
    val licenseState: String? = null,
) {
    /** 计算属性：非 Pro，且带有到期时间或状态为 "expired"。 */
    val isExpired: Boolean get() = !isPro && (expiresAt != null || licenseState == "expired")
}
