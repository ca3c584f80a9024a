// Stand-in for the CallaNor licence server (which cannot be had here): a mockwebserver3 server on
// 127.0.0.1 that answers POST /v1/redeem, /v1/status and /v1/deactivate and ALWAYS refuses, with a
// code that LicenseException knows. It holds no codes and no devices, so a request missing its
// fields is invalid_request, another product is unknown_product, a code is invalid_code and a device
// is not_found. Point the app at it with AiPreferences(context).saveBaseUrl("license", server.url).
package com.callanor.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

class LicenseServer : LoopbackServer() {
    /** The base address to save as the "license" setting. */
    val url: String get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = runCatching { Json.parseToJsonElement(request.body?.utf8() ?: "") as JsonObject }.getOrNull()
        fun field(name: String) = (body?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
        val needed = when (request.url.encodedPath) {
            "/v1/redeem" -> listOf("code", "hwid", "installation_id")
            "/v1/status" -> listOf("hwid")
            "/v1/deactivate" -> listOf("hwid", "installation_id")
            else -> return reply(404, "not_found", "no such endpoint: ${request.url.encodedPath}")
        }
        return when {
            request.method != "POST" || body == null || needed.any { field(it).isBlank() } ->
                reply(400, "invalid_request", "missing ${needed.filter { field(it).isBlank() }}")
            field("product") != "callanor" -> reply(400, "unknown_product", "unknown product ${field("product")}")
            request.url.encodedPath == "/v1/redeem" -> reply(404, "invalid_code", "no activation code ${field("code")}")
            else -> reply(404, "not_found", "no record for device ${field("hwid")}")
        }
    }

    private fun reply(status: Int, code: String, message: String) = MockResponse.Builder()
        .code(status)
        .addHeader("Content-Type", "application/json")
        .body(buildJsonObject { put("code", code); put("message", message) }.toString())
        .build()
}
