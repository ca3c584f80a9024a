/*
 * Prepares a project for voicing. It first saves the new script, if one is given. It then combines
 * the stored state with the preferences to get the effective options and checks the key for the
 * chosen TTS provider. Last, it stores those options and sets the task back to the voice stage.
 */
package com.callanor.android

import android.content.Context
import com.callanor.core.NarrationDocument
import com.callanor.core.NarrationLine
import com.callanor.core.Stage
import com.callanor.core.TaskState
import com.callanor.core.TtsProviders
import com.callanor.core.WorkStatus

/**
 * 保存传入的解说稿，校验当前配音服务的 Key 后，把任务置回配音阶段等待执行。
 */
internal fun voiceAndExport(
    lines: List<NarrationLine>?,
    files: AiProjectFiles,
    id: String,
    context: Context,
    app: VoiceoverApplication,
) {
    // A null list keeps the saved script. This save runs before the key checks, so a failed check
    // still leaves the new script on disk.
    lines?.let { files.saveScript(id, NarrationDocument(it)) }

    val state = files.state(id)
        ?: throw IllegalArgumentException("请先生成解说稿")
    val prefs = AiPreferences(context)
    val options = ProjectInspector.effectiveOptions(state, prefs.options())

    // ElevenLabs needs its own key; any other provider is checked against the default key.
    if (options.ttsProvider == TtsProviders.ELEVENLABS) {
        if (prefs.apiKey("elevenlabs").isBlank()) {
            throw IllegalArgumentException("请先在「设置 › 服务与 Key」填写 ElevenLabs API Key")
        }
    } else if (prefs.apiKey().isBlank()) {
        throw IllegalArgumentException("请先在「设置 › 服务与 Key」填写百炼 Key")
    }
    // Options are saved only after the key check passes.
    files.saveState(id, state.copy(options = options))
    app.store.updateTask(id, TaskState(Stage.VOICE, WorkStatus.IDLE))
    app.refresh()
}
