package com.callanor.core

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val providerJson = Json { ignoreUnknownKeys = true }

internal fun parseObject(text: String): JsonObject? =
    runCatching { providerJson.parseToJsonElement(text) as? JsonObject }.getOrNull()

internal fun JsonElement.obj(): JsonObject? = this as? JsonObject
internal fun JsonElement.string(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
/**
 * Truncates numeric content, so 2.9 gives 2; quoted numbers also parse, and anything else gives 0.
 */
internal fun JsonElement.int(): Int = (this as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt() ?: 0
internal fun JsonElement.bool(): Boolean = (this as? JsonPrimitive)?.content == "true"

internal fun truncate(s: String, max: Int = 600): String =
    if (s.length <= max) s else s.take(max) + "…"

internal fun encode(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")
