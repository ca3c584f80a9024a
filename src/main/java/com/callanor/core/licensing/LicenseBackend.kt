package com.callanor.core.licensing

/** License server operations; `onStatus` receives progress text. */
interface LicenseBackend {
    /** Redeems an activation code for this device. */
    @Throws(LicenseException::class)
    suspend fun redeem(code: String, hwid: String, platform: String, installationId: String, onStatus: ((String) -> Unit)? = null): LicenseRedeemResult

    /** Fetches the license status for this device. */
    @Throws(LicenseException::class)
    suspend fun getStatus(hwid: String, onStatus: ((String) -> Unit)? = null): LicenseStatus

    /** Releases this device's activation. */
    @Throws(LicenseException::class)
    suspend fun deactivate(hwid: String, installationId: String, onStatus: ((String) -> Unit)? = null): LicenseStatus
}
