/*
 * Turns the three licence calls into JSON POSTs sent with OkHttp on the IO dispatcher. Each public
 * method hands its own fields to post, which adds the product and version fields, reports a status
 * line, sends the request and checks the reply. redeem reads its reply directly, while getStatus
 * and deactivate share the status mapping.
 */
package com.callanor.android

import com.callanor.core.licensing.LicenseBackend
import com.callanor.core.licensing.LicenseException
import com.callanor.core.licensing.LicenseRedeemResult
import com.callanor.core.licensing.LicenseStatus
import com.callanor.core.licensing.bool
import com.callanor.core.licensing.int_
import com.callanor.core.licensing.str
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The licence server over HTTP: JSON POSTs to `{base}/v1/redeem`, `/v1/status` and `/v1/deactivate`,
 * snake_case fields. A refusal carries `{"code", "message"}` with its HTTP status; it and every other
 * failure become a [LicenseException]. The base address is read on each call, so a new setting
 * applies at once.
 */
internal class HttpLicenseBackend(private val baseUrl: () -> String, private val appVersion: String) : LicenseBackend {
    /**
     * A single client serves every call. A call timeout surfaces as an IOException subclass, so it
     * is reported as a network error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun redeem(code: String, hwid: String, platform: String, installationId: String, onStatus: ((String) -> Unit)?): LicenseRedeemResult {
        val o = post("redeem", onStatus) {
            put("code", code); put("hwid", hwid); put("platform", platform); put("installation_id", installationId)
        }
        // Unlike the status mapping, a missing is_pro is passed on as it is here instead of being
        // rejected.
        return LicenseRedeemResult(o.bool("is_pro"), o.str("plan_type"), o.bool("is_lifetime"), o.str("expires_at"), o.str("status_text"))
    }

    override suspend fun getStatus(hwid: String, onStatus: ((String) -> Unit)?): LicenseStatus =
        status(post("status", onStatus) { put("hwid", hwid) })

    override suspend fun deactivate(hwid: String, installationId: String, onStatus: ((String) -> Unit)?): LicenseStatus =
        status(post("deactivate", onStatus) { put("hwid", hwid); put("installation_id", installationId) })

    /**
     * is_pro is the only required field, and every other field may be absent.
     */
    private fun status(o: JsonObject) = LicenseStatus(
        isPro = o.bool("is_pro") ?: throw LicenseException.invalidResponse(),
        planType = o.str("plan_type"),
        isLifetime = o.bool("is_lifetime"),
        expiresAt = o.str("expires_at"),
        daysRemaining = o.int_("days_remaining"),
        statusText = o.str("status_text"),
        licenseState = o.str("license_state"),
    )

    private suspend fun post(
        path: String,
        onStatus: ((String) -> Unit)?,
        fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        // Every body carries product and app_version before the call's own fields.
        val body = buildJsonObject { put("product", "callanor"); put("app_version", appVersion); fields() }
        onStatus?.invoke("正在连接授权服务器…")
        // trimEnd lets a base address with trailing slashes produce the same URL as one without.
        val request = Request.Builder().url(baseUrl().trimEnd('/') + "/v1/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val (code, text) = try {
            client.newCall(request).execute().use { it.code to it.body.string() }
        } catch (_: IOException) {
            throw LicenseException.network()
        }
        // Error replies are parsed too, so a refusal's code and message reach
        // LicenseException.server. A body that is not a JSON object gives null: that becomes
        // server(code, null, null) for a non-2xx status and invalidResponse for a 2xx one.
        val json = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (code !in 200..299) throw LicenseException.server(code, json?.str("code"), json?.str("message"))
        json ?: throw LicenseException.invalidResponse()
    }
}
