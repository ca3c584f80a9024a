package com.callanor.android

import com.callanor.core.AiData
import com.callanor.core.AiProjectState
import com.callanor.core.NarrationDocument
import com.callanor.core.ProjectStore
import com.callanor.core.SceneSheet
import com.callanor.core.SpeechCache
import java.io.File
import kotlinx.serialization.KSerializer

/**
 * A project's AI files. The state is a plain JSON file in the project folder; the script and the
 * scene sheet are artifacts keyed by the state's generation, so a new generation never reads the
 * last one's results, and the speech cache is keyed by the source and model hashes.
 */
internal class AiProjectFiles(private val store: ProjectStore) {
    fun state(id: String): AiProjectState? {
        val file = File(store.directory(id), STATE)
        if (!file.isFile) return null
        return AiData.json.decodeFromString(AiProjectState.serializer(), file.readText())
    }

    fun saveState(id: String, state: AiProjectState) {
        ProjectStore.atomicWrite(
            File(store.directory(id), STATE),
            AiData.json.encodeToString(AiProjectState.serializer(), state).toByteArray(),
        )
    }

    fun script(id: String): NarrationDocument? = read(id, SCRIPT, generationKey(id), NarrationDocument.serializer())

    fun saveScript(id: String, document: NarrationDocument) {
        store.commitArtifact(id, SCRIPT, requireNotNull(generationKey(id)) { "请先生成解说稿" }, AiData.encode(document))
    }

    fun sceneSheet(id: String): SceneSheet? = read(id, SHEET, generationKey(id), SceneSheet.serializer())

    fun saveSceneSheet(id: String, sheet: SceneSheet) {
        store.commitArtifact(id, SHEET, requireNotNull(generationKey(id)) { "请先生成解说稿" },
            AiData.json.encodeToString(SceneSheet.serializer(), sheet).toByteArray())
    }

    fun speech(id: String): SpeechCache? = read(id, SPEECH, speechKey(id), SpeechCache.serializer())

    fun saveSpeech(id: String, speech: SpeechCache) {
        store.commitArtifact(id, SPEECH, speechKey(id), AiData.json.encodeToString(SpeechCache.serializer(), speech).toByteArray())
    }

    /** True when recognised speech with at least one segment is saved for the current source. */
    fun hasSpeech(id: String): Boolean = speech(id)?.segments?.isNotEmpty() == true

    private fun generationKey(id: String): String? = state(id)?.scriptKey(store.read(id).sourceSha256)

    private fun speechKey(id: String): String = SpeechCache.key(store.read(id).sourceSha256)

    private fun <T> read(id: String, key: String, inputKey: String?, serializer: KSerializer<T>): T? {
        val file = inputKey?.let { store.reusableArtifact(id, key, it) } ?: return null
        return AiData.json.decodeFromString(serializer, file.readText())
    }

    private companion object {
        const val STATE = "ai-state.json"
        const val SCRIPT = "script"
        const val SHEET = "scene-sheet"
        const val SPEECH = "speech"
    }
}
