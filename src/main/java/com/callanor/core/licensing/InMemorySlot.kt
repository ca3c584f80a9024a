/*
 * Keeps the slot value in a plain mutable field, so writes always succeed and lastError stays
 * null.
 */
package com.callanor.core.licensing

/** In-memory [ProtectedSlot]. */
class InMemorySlot(override val name: String = "memory") : ProtectedSlot {
    var value: String? = null
    override val lastError: String? get() = null
    override fun read(): String? = value
    override fun write(value: String): Boolean { this.value = value; return true }
}
