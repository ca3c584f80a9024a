package com.callanor.android

import android.content.Context
import com.callanor.core.AiData
import com.callanor.core.AiOptions

/** API keys and the default AiOptions for new projects, kept on this device only. */
class AiPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ai", Context.MODE_PRIVATE)

    /** The key of one service: "bailian" (the default), "elevenlabs", "gemini" or "deepseek". */
    fun apiKey(provider: String = "bailian"): String = prefs.getString("key-$provider", "") ?: ""

    fun saveApiKey(provider: String, key: String) {
        prefs.edit().putString("key-$provider", key.trim()).apply()
    }

    /**
     * The base address of an outside service ("bailian", "gemini", "deepseek", "elevenlabs",
     * "license", "model"): the real address unless a run has pointed it elsewhere.
     */
    fun baseUrl(service: String, default: String): String = prefs.getString("base-$service", null) ?: default

    fun saveBaseUrl(service: String, url: String) {
        prefs.edit().putString("base-$service", url).apply()
    }

    /** Unreadable stored options fall back to the defaults. */
    fun options(): AiOptions = prefs.getString(OPTIONS, null)
        ?.let { runCatching { AiData.json.decodeFromString(AiOptions.serializer(), it) }.getOrNull() }
        ?: AiOptions()

    fun save(options: AiOptions) {
        prefs.edit().putString(OPTIONS, AiData.json.encodeToString(AiOptions.serializer(), options)).apply()
    }

    private companion object {
        const val OPTIONS = "options-v1"
    }
}
