package com.callanor.core.licensing

import java.util.UUID

/**
 * Device identity resolution: the HWID is the canonical hash of the composition
 * (cleaned Android id → `android-id:` prefix, else a durable fallback id)
 * and no random value enters it unless the Android id is unusable.
 *
 * `androidId` and `model` are injected `() -> String` providers so the hashing
 * and resolution work without a live Android context.
 */
class DeviceIdentity(
    private val androidId: () -> String,
    private val model: () -> String,
    private val abi: String,
    /** Slots holding the installation id. */
    private val installationSlots: List<ProtectedSlot>,
    /** Slots holding the fallback id, used only when the Android id is unusable. */
    private val fallbackIdSlots: List<ProtectedSlot>,
) {
    /**
     * One lock guards both the memoized HWID and slot reads and writes.
     */
    private val gate = Any()
    private var cached: String? = null

    /**
     * The stable 32-hex HWID, memoized after the first computation.
     */
    fun getHwid(): String = synchronized(gate) {
        // After the first call, later changes to the Android id or model never alter the HWID for
        // this instance.
        cached?.let { return it }
        val clean = DeviceFingerprint.cleanId(androidId())
        val primaryId = if (clean.isNotEmpty()) {
            DeviceFingerprint.primaryIdFromAndroidId(clean)
        } else {
            "fallback:" + durable(fallbackIdSlots)
        }
        val hwid = DeviceFingerprint.hwid(DeviceFingerprint.compose(primaryId, model(), abi))
        cached = hwid
        hwid
    }

    /** The random installation UUID, kept in every installation slot. */
    fun installationId(): String = synchronized(gate) { durable(installationSlots) }

    /** Reuse the first non-blank slot; else mint a UUID. Write the value to every slot that differs. */
    private fun durable(slots: List<ProtectedSlot>): String {
        // Slot order decides which stored value wins when slots disagree.
        val existing = slots.firstNotNullOfOrNull { it.read()?.trim()?.takeIf { it.isNotEmpty() } }
        val value = existing ?: UUID.randomUUID().toString().uppercase()
        for (slot in slots) {
            // Repairs slots that are empty or stale. Write failures are ignored, so the value is
            // still returned and stays in use.
            if (slot.read()?.trim() != value) slot.write(value)
        }
        return value
    }
}
