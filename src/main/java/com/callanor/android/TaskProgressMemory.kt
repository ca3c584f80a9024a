/*
 * Keeps one last progress text per task id in private app-wide shared preferences; remember
 * overwrites it, clear removes it, and last returns null when nothing is stored.
 */
package com.callanor.android

import android.content.Context

object TaskProgressMemory {
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("task-progress", Context.MODE_PRIVATE)

    fun remember(context: Context, id: String, text: String) {
        prefs(context).edit().putString(id, text).apply()
    }

    fun clear(context: Context, id: String) {
        prefs(context).edit().remove(id).apply()
    }

    fun last(context: Context, id: String): String? = prefs(context).getString(id, null)
}
