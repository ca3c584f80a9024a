/*
 * Saves a trial record to several protected slots as JSON and reads them back, combining the
 * copies into one conservative record. save serializes the record once and writes that text to
 * every slot, logging failed writes. loadMerged reads each slot, and any slot that is empty, fails
 * or holds malformed text contributes null, which TrialPolicy.merge skips.
 */
package com.callanor.core.licensing

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Persists the [TrialPolicy.Record]. All slots are written (best-effort); on read
 * the most conservative interpretation is taken via [TrialPolicy.merge] so the
 * trial can only get shorter.
 */
class TrialStore(
    private val slots: List<ProtectedSlot>,
    private val log: ((String) -> Unit)? = null,
) {

    /** Loads and merges every readable slot; unreadable slots are simply skipped. */
    fun loadMerged(): TrialPolicy.Record? {
        // Merging takes the earliest expiresAt, so two slots expiring at 10:00 and 09:00 yield
        // 09:00. The result is null only when no slot yields a record.
        val merged = TrialPolicy.merge(slots.map { load(it) })
        return merged
    }

    /** Persists [record] to every slot (best-effort). */
    fun save(record: TrialPolicy.Record) {
        // The record is serialized once, so every slot receives identical text.
        val serialized = serialize(record)
        for (slot in slots) {
            // A failed write does not stop the loop, and the remaining slots are still written.
            if (!slot.write(serialized)) {
                log?.invoke("trial save failed at ${slot.name}: ${slot.lastError}")
            }
        }
    }

    private fun load(slot: ProtectedSlot): TrialPolicy.Record? {
        val raw = slot.read()
        if (raw == null) {
            // A null read with no lastError counts as an empty slot and is not logged.
            slot.lastError?.let { log?.invoke("trial load failed at ${slot.name}: $it") }
            return null
        }
        val record = deserialize(raw)
        if (record == null) {
            log?.invoke("trial record at ${slot.name} is unreadable; ignored")
        }
        return record
    }

    companion object {
        const val CURRENT_VERSION = 1

        fun serialize(r: TrialPolicy.Record): String = buildJsonObject {
            put("version", CURRENT_VERSION)
            // Instants are stored as epoch milliseconds, so sub-millisecond precision is dropped.
            put("startedAt", r.startedAt.toEpochMilli())
            put("expiresAt", r.expiresAt.toEpochMilli())
            put("lastSeenAt", r.lastSeenAt.toEpochMilli())
            put("expired", r.expired)
        }.toString()

        /** Parses a serialized record; returns null for anything malformed. */
        fun deserialize(text: String): TrialPolicy.Record? = try {
            val root = Json.parseToJsonElement(text) as? JsonObject ?: return null
            fun ms(key: String): Instant {
                // A missing key makes this cast throw, and like a failed require it is caught
                // below and turned into null.
                val primitive = root[key] as JsonPrimitive
                // A quoted number is rejected, so only a JSON number literal is accepted.
                require(!primitive.isString)
                return Instant.ofEpochMilli(primitive.long)
            }
            TrialPolicy.Record(
                startedAt = ms("startedAt"),
                expiresAt = ms("expiresAt"),
                lastSeenAt = ms("lastSeenAt"),
                expired = (root["expired"] as JsonPrimitive).let {
                    // A quoted "true" or "false" is rejected in the same way.
                    require(!it.isString)
                    it.boolean
                },
            )
        } catch (_: Throwable) {
            null
        }
    }
}
