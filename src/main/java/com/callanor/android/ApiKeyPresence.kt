/*
 * Reports whether a non-blank API key is saved, and any failure reading it counts as no key.
 */
package com.callanor.android

import android.content.Context

internal class ApiKeyPresence(private val context: Context) {
    suspend fun check(): Boolean = runCatching {
        AiPreferences(context).apiKey().isNotBlank()
    }.getOrDefault(false)
}
