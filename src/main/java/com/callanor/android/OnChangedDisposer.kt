/*
 * A disposal result that nulls the license manager's onChanged callback, dropping its reference
 * when the effect ends.
 */
package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import com.callanor.core.licensing.LicenseManager

private class OnChangedDisposer(private val manager: LicenseManager) : DisposableEffectResult {
    override fun dispose() {
        manager.onChanged = null
    }
}
