/*
 * Activates the entered license code on the IO dispatcher after clearing any stale deactivation
 * notice.
 */
package com.callanor.android

import androidx.compose.runtime.MutableState
import com.callanor.core.licensing.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitLicense(
    manager: LicenseManager,
    deactivateNotice: MutableState<String?>,
    code: MutableState<String>,
) {
    deactivateNotice.value = null
    withContext(Dispatchers.IO) { manager.activate(code.value) }
    // A non-pro result keeps the typed code so it can be corrected.
    if (manager.isPro) code.value = ""
}
