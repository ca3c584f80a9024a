/*
 * Holds the fields of an offline license, where an expiresAt of 0 marks a lifetime license.
 */
package com.callanor.core.licensing

data class OfflineLicense(
    val product: String,
    val licenseType: String,
    val hwid: String,
    val installationId: String?,
    val issuedAt: Long,
    val expiresAt: Long,
    val version: Int,
) {
    val isLifetime: Boolean get() = expiresAt == 0L
}
