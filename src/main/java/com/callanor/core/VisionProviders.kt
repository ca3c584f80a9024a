package com.callanor.core

/**
 * Shared vocabulary for the caption vision providers.
 *
 * The SCENE rows of the artifact store are namespaced by provider, so switching
 * models never reuses another model's caption and keeps each model's cache.
 * The Qwen row keys carry no provider prefix.
 */
object VisionProviders {
    /**
     * Ids appear in artifact keys and key-file prefixes, so renaming one orphans cached captions.
     * Example: chunkArtifact("gemini", 3) is "scene-gemini:3"; Qwen gives "scene:3".
     */
    const val QWEN = "qwen"
    const val GEMINI = "gemini"
    const val DEEPSEEK = "deepseek"

    /** id → display name */
    val all: List<Pair<String, String>> =
        listOf(QWEN to "千问（阿里云百炼）", GEMINI to "Google Gemini", DEEPSEEK to "DeepSeek")

    /** The Qwen keys are unprefixed; every other provider namespaces. */
    fun chunkArtifact(provider: String, index: Int): String =
        if (provider == QWEN) "scene:$index" else "scene-$provider:$index"

    /** The same Qwen exception for the API key's prefix in local-key files. */
    fun keyPrefix(provider: String): String =
        if (provider == QWEN) "" else "$provider\n"
}
