/*
 * Tolerant JSON helpers: parse text to an object, giving null on any parse failure or non-object
 * root, then read fields through null-safe accessors that fall back to null, 0 or false. The file
 * also truncates strings and percent-encodes text.
 */
package com.callanor.core

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val providerJson = Json { ignoreUnknownKeys = true }

internal fun parseObject(text: String): JsonObject? =
    runCatching { providerJson.parseToJsonElement(text) as? JsonObject }.getOrNull()

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject
internal fun JsonElement?.string(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
/**
 * Both "3.9" and 3.9 yield 3, because the fraction is dropped; non-numeric or missing values yield
 * 0.
 */
internal fun JsonElement?.int(): Int = (this as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt() ?: 0
internal fun JsonElement?.bool(): Boolean = (this as? JsonPrimitive)?.content == "true"

@JvmName("objOf") internal fun obj(e: JsonElement?): JsonObject? = e.obj()
@JvmName("stringOf") internal fun string(e: JsonElement?): String? = e.string()
@JvmName("intOf") internal fun int(e: JsonElement?): Int = e.int()
@JvmName("boolOf") internal fun bool(e: JsonElement?): Boolean = e.bool()

internal fun truncate(s: String, max: Int = 600): String =
    if (s.length <= max) s else s.take(max) + "…"
@JvmName("truncated") internal fun String.truncate(max: Int = 600): String = truncate(this, max)

/**
 * URLEncoder writes a space as + and a literal plus as %2B, so this replace changes only spaces,
 * turning them into %20.
 */
internal fun encode(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")
