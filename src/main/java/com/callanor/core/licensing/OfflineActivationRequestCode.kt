/*
 * Builds an offline activation request code from a JSON object holding the product, hwid, app
 * version and format version 1, encoded as UTF-8 and then standard Base64, behind a fixed prefix.
 */
package com.callanor.core.licensing

import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object OfflineActivationRequestCode {
    const val PREFIX = "CALLANOR-REQ1-"

    fun make(hwid: String, appVersion: String): String {
        val json = buildJsonObject {
            put("product", "callanor")
            put("hwid", hwid)
            put("app_version", appVersion)
            put("version", 1)
        }.toString()
        val b64 = Base64.getEncoder().encodeToString(json.toByteArray(Charsets.UTF_8))
        return PREFIX + b64
    }
}
