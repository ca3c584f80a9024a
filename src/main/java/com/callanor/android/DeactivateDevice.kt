/*
 * Deactivates the current device on the IO dispatcher, putting the returned notice or a
 * LicenseException's message into Compose state.
 */
package com.callanor.android

import androidx.compose.runtime.MutableState
import com.callanor.core.licensing.LicenseException
import com.callanor.core.licensing.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deactivateDevice(
    manager: LicenseManager,
    deactivateNotice: MutableState<String?>,
    deactivateError: MutableState<String?>,
    deactivating: MutableState<Boolean>,
) {
    try {
        deactivateNotice.value = withContext(Dispatchers.IO) {
            manager.deactivateCurrentDevice()
        }
    } catch (e: LicenseException) {
        deactivateError.value = e.message
    } finally {
        // Runs on every exit, even for uncaught exceptions, so the busy flag never stays set.
        deactivating.value = false
    }
}
