package com.callanor.android

import android.content.Context

/** Refreshes the speech model state through [SpeechModelStore.refresh] for the given [context]. */
private fun prereqSectionRefresh(context: Context) {
    // Runs only for its side effect; no success or failure is reported here.
    SpeechModelStore.refresh(context)
}
