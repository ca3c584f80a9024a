/*
 * Keeps the last-used export settings as one encoded string in a private shared-preferences file,
 * decoded on read.
 */
package com.callanor.android

import android.content.Context
import com.callanor.core.ExportSettings

/** Persists the last-used export settings. */
class ExportPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("export", Context.MODE_PRIVATE)

    /**
     * Before any save, null is passed to ExportSettings.decode.
     */
    fun settings(): ExportSettings = ExportSettings.decode(prefs.getString(KEY, null))

    fun save(settings: ExportSettings) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putString(KEY, ExportSettings.encode(settings)).apply()
    }

    private companion object {
        const val KEY = "settings-v1"
    }
}
