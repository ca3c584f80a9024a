/*
 * Builds a Compose dispose handler that compares two state values when the effect ends.
 */
package com.callanor.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

// Saves pending key edits when the keys screen leaves the composition.
internal fun <T> DisposableEffectScope.saveKeysOnDispose(
    latest: State<T>,
    latestSaved: State<T>,
    save: () -> Unit
): DisposableEffectResult = onDispose {
    // Plain equality decides this, so unchanged keys cause no write.
    if (latest.value != latestSaved.value) {
        save()
    }
}
