package com.callanor.core.licensing

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Checks an offline activation code issued for one device: PREFIX + Base64url(payload JSON) + "." +
 * Base64url(SHA256withECDSA signature of the payload bytes). The payload carries the fields of
 * [OfflineLicense]; expiresAt is epoch seconds, 0 meaning lifetime.
 *
 * publicKey is the X.509-encoded EC key of the issuer. Without one (or with one that does not
 * parse) every code is refused with INVALID_PUBLIC_KEY.
 */
class OfflineLicenseVerifier(
    publicKey: ByteArray?,
    private val now: () -> Instant = Instant::now,
) {
    private val key: PublicKey? = publicKey?.let {
        runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(it)) }.getOrNull()
    }

    fun verify(code: String, hwid: String): OfflineLicense {
        val key = key ?: throw OfflineLicenseException(OfflineLicenseError.INVALID_PUBLIC_KEY)
        val body = code.trim()
        if (!isOfflineCode(body)) throw OfflineLicenseException(OfflineLicenseError.MALFORMED_CODE)
        val parts = body.removePrefix(PREFIX).split('.')
        if (parts.size != 2) throw OfflineLicenseException(OfflineLicenseError.MALFORMED_CODE)
        val decoder = Base64.getUrlDecoder()
        val (payload, signature) = try {
            decoder.decode(parts[0]) to decoder.decode(parts[1])
        } catch (_: IllegalArgumentException) {
            throw OfflineLicenseException(OfflineLicenseError.MALFORMED_CODE)
        }
        val signed = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(payload)
                verify(signature)
            }
        }.getOrDefault(false)
        if (!signed) throw OfflineLicenseException(OfflineLicenseError.INVALID_SIGNATURE)

        val license = runCatching { parse(payload.toString(Charsets.UTF_8)) }.getOrNull()
            ?: throw OfflineLicenseException(OfflineLicenseError.INVALID_PAYLOAD)
        if (license.product != PRODUCT) throw OfflineLicenseException(OfflineLicenseError.WRONG_PRODUCT)
        if (!license.hwid.equals(hwid, ignoreCase = true)) throw OfflineLicenseException(OfflineLicenseError.DEVICE_MISMATCH)
        if (!license.isLifetime && license.expiresAt <= now().epochSecond) {
            throw OfflineLicenseException(OfflineLicenseError.EXPIRED)
        }
        return license
    }

    private fun parse(text: String): OfflineLicense {
        val obj = Json.parseToJsonElement(text) as JsonObject
        fun str(name: String) = (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun long(name: String) = (obj[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        return OfflineLicense(
            product = str("product")!!,
            licenseType = str("license_type")!!,
            hwid = str("hwid")!!,
            installationId = str("installation_id"),
            issuedAt = long("issued_at")!!,
            expiresAt = long("expires_at")!!,
            version = long("version")!!.toInt(),
        )
    }

    companion object {
        const val PREFIX = "CALLANOR-LIC1-"
        private const val PRODUCT = "callanor"

        /** True for text in the offline code format, which activates locally instead of online. */
        fun isOfflineCode(code: String): Boolean = code.trim().startsWith(PREFIX)
    }
}
