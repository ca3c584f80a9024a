package com.callanor.android

import com.callanor.core.ProjectStore
import com.callanor.core.licensing.ProtectedSlot
import java.io.File
import java.io.IOException

/** A [ProtectedSlot] kept as a file in the app's private storage, so it survives restarts. */
internal class FileSlot(private val file: File) : ProtectedSlot {
    override val name: String get() = file.path

    @Volatile
    override var lastError: String? = null
        private set

    /** A missing file is an empty slot, not an error. */
    override fun read(): String? = try {
        lastError = null
        if (file.exists()) file.readText() else null
    } catch (e: IOException) {
        lastError = e.toString()
        null
    }

    override fun write(value: String): Boolean = try {
        file.parentFile?.mkdirs()
        // Written beside and moved over, so a crash mid-write never leaves a torn record.
        ProjectStore.atomicWrite(file, value.toByteArray())
        lastError = null
        true
    } catch (e: Exception) {
        lastError = e.toString()
        false
    }
}
