package com.callanor.android

import android.content.Context

/** Small local UI memory; no project data or credentials are stored here. */
class UiPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ui", Context.MODE_PRIVATE)

    fun recentStyles(): List<String> =
        (prefs.getString("recent-styles", "") ?: "").split(',').filter(String::isNotBlank)

    fun useStyle(id: String) {
        // Newest first, with no duplicates and at most three kept. Ids must not contain commas,
        // since the list is stored comma-joined.
        prefs.edit().putString("recent-styles", (listOf(id) + recentStyles().filterNot { it == id })
            .take(3).joinToString(",")).apply()
    }
}
