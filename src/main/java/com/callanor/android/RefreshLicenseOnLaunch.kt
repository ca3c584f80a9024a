/*
 * Hands the launch-time status refresh to the license manager, on the caller's dispatcher.
 */
package com.callanor.android

import com.callanor.core.licensing.LicenseManager

suspend fun refreshLicenseOnLaunch(manager: LicenseManager) {
    manager.refreshStatusOnLaunch()
}
