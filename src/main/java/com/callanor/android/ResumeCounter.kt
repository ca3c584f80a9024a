/*
 * A flow collector that increments a Compose int state whenever the collected lifecycle state is
 * RESUMED.
 */
package com.callanor.android

import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.flow.FlowCollector

/** Counts each RESUMED lifecycle state. */
private class ResumeCounter(private val resumes: MutableIntState) : FlowCollector<Lifecycle.State> {
    override suspend fun emit(value: Lifecycle.State) {
        // Other states leave the count unchanged.
        if (value == Lifecycle.State.RESUMED) resumes.intValue++
    }
}
