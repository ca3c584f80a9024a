/*
 * The launched Job is returned, so callers can wait on or cancel the refresh.
 */
package com.callanor.android

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Refreshes the speech model store in the given scope.
internal fun CoroutineScope.refreshSpeechModels(context: Context) = launch {
    SpeechModelStore.refresh(context)
}
