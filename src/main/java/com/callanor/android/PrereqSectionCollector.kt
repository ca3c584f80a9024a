/*
 * Increments a shared int state each time a collected lifecycle state equals RESUMED, so readers
 * of that counter see a new value after every resume.
 */
package com.callanor.android

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

/** Bumps the prerequisite key version whenever the lifecycle reaches [Lifecycle.State.RESUMED]. */
internal class PrereqSectionCollector(
    private val keyVersion: MutableIntState,
) : FlowCollector<Lifecycle.State> {
    override suspend fun emit(value: Lifecycle.State) {
        // Other states, such as STARTED, leave the counter unchanged.
        if (value == Lifecycle.State.RESUMED) {
            keyVersion.intValue = keyVersion.intValue + 1
        }
    }
}
