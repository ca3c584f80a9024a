package com.callanor.core.licensing

import java.security.MessageDigest

/**
 * Pure composition + hashing for the device fingerprint:
 * `sha256(primaryId|model|android|abi)` as lowercase hex, truncated to 32.
 */
object DeviceFingerprint {
    /**
     * Compared against the lowercased input, so any casing of this id is rejected.
     */
    private const val KNOWN_BAD_ANDROID_ID = "9774d56d682e549c"

    /** Normalizes a raw device id; placeholder, all-zero and known-bad values become empty. */
    fun cleanId(value: String?): String {
        val s = (value ?: "").trim()
        if (s.isEmpty()) return ""
        val lower = s.lowercase()
        // Strips GUID punctuation so dashed or braced all-zero ids are also rejected.
        val stripped = lower.replace("-", "").replace("{", "").replace("}", "")
        if (lower == "none" || lower == "unknown" || lower == "default string") return ""
        if (lower.contains("to be filled")) return ""
        if (stripped.isNotEmpty() && stripped.all { it == '0' }) return ""
        if (lower == KNOWN_BAD_ANDROID_ID) return ""
        // Returns the trimmed input in its original case, not the lowercased form.
        return s
    }

    /** The `primaryId` segment built from an Android id. */
    fun primaryIdFromAndroidId(androidId: String): String = "android-id:$androidId"

    /** The canonical source: `primaryId|model|android|abi`. */
    fun compose(primaryId: String, model: String, abi: String): String =
        listOf(primaryId, model, "android", abi).joinToString("|")

    /** The HWID hash - first 32 hex of sha256, lowercase. */
    fun hwid(fingerprint: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, or 64 hex characters. Keeping 32 characters keeps the first 16
        // bytes.
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 32)
    }
}
