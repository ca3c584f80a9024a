package com.callanor.android

/** Counts each time the lifecycle's state reaches RESUMED. */
internal class ResumeCollector(
    private val resumes: androidx.compose.runtime.MutableIntState
) : kotlinx.coroutines.flow.FlowCollector<androidx.lifecycle.Lifecycle.State> {
    /**
     * Other states are ignored; each new RESUMED emission adds one, so resuming again counts
     * again.
     */
    override suspend fun emit(value: androidx.lifecycle.Lifecycle.State) { if (value == androidx.lifecycle.Lifecycle.State.RESUMED) resumes.intValue++ }
}
