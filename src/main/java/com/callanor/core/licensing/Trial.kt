/*
 * Reads top-level JsonObject fields by type, giving null when the key is missing, is not a
 * primitive, or has the wrong kind.
 */
package com.callanor.core.licensing

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

// 把顶层可空字段抽成一个扩展，省掉大量样板。
fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.bool(name: String): Boolean? = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
/**
 * A quoted "5" is refused, and 1.5 or values outside the Int range give null.
 */
fun JsonObject.int_(name: String): Int? = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
