/*
 * Sets new AiOptions on screen state, clears any error message and persists the options.
 */
package com.callanor.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.callanor.core.AiOptions

internal fun settingsScreenUpdate(
    preferences: AiPreferences,
    current: MutableState<AiOptions>,
    error: MutableState<String>,
    next: AiOptions
) {
    // Delegates let both MutableState holders be assigned like plain variables.
    var state by current
    var message by error
    state = next
    message = ""
    preferences.save(next)
}
