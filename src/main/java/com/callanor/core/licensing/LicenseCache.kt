/*
 * Round-trips a license snapshot through one protected slot: save writes the fields plus a version
 * and product tag, and load rebuilds the fields only for records carrying that product tag.
 */
package com.callanor.core.licensing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stores the license snapshot as JSON in a [ProtectedSlot]. A record that is
 * unparseable or belongs to another product is treated as empty and logged
 * through `log`; it is not deleted on the read path.
 */
class LicenseCache(private val slot: ProtectedSlot, private val log: ((String) -> Unit)? = null) {
    fun load(): LicenseCacheData {
        val raw = slot.read()
        // A null read returns EMPTY, and a log line is written only when the slot also reports a
        // lastError.
        if (raw == null) { slot.lastError?.let { log?.invoke("license cache load failed at ${slot.name}: $it") }; return LicenseCacheData.EMPTY }
        // Malformed JSON becomes null here, and so does valid JSON that is not an object, such as
        // an array.
        val element = runCatching { Json.parseToJsonElement(raw) }.getOrNull()
        val obj = element as? JsonObject
        if (obj == null) { log?.invoke("license cache at ${slot.name} is unreadable; treated as empty"); return LicenseCacheData.EMPTY }
        // The version field written by save is not checked; only the product tag decides whether
        // the record is used.
        if (obj.str("product") != "callanor") {
            log?.invoke("license cache at ${slot.name} belongs to another product; treated as empty")
            return LicenseCacheData.EMPTY
        }
        // The == true comparisons turn missing or null boolean fields into false.
        return LicenseCacheData(
            isPro = obj.bool("isPro") == true,
            statusText = obj.str("statusText"),
            daysRemaining = obj.int_("daysRemaining"),
            offlineCode = obj.str("offlineCode"),
            isLifetime = obj.bool("isLifetime") == true,
            expiresAt = obj.str("expiresAt"),
            isExpired = obj.bool("isExpired") == true,
        )
    }

    fun save(data: LicenseCacheData) {
        val json = buildJsonObject {
            put("version", 2); put("product", "callanor")
            put("isPro", data.isPro); put("statusText", data.statusText)
            put("daysRemaining", data.daysRemaining); put("offlineCode", data.offlineCode)
            put("isLifetime", data.isLifetime); put("expiresAt", data.expiresAt); put("isExpired", data.isExpired)
        }
        // save returns nothing, so a failed write reaches callers only through the log.
        if (!slot.write(json.toString())) log?.invoke("license cache save failed at ${slot.name}: ${slot.lastError}")
    }
}
