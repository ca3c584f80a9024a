/*
 * Describes a named string storage slot that reports its last error.
 */
package com.callanor.core.licensing

interface ProtectedSlot {
    val name: String
    val lastError: String?
    fun read(): String?
    fun write(value: String): Boolean
}
