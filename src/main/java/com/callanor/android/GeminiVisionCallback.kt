/*
 * Sends the chunk's video clip to Gemini with the configured model, the fixed frames-per-second
 * rate and the prompt. A missing clip makes requireNotNull throw IllegalArgumentException.
 */
package com.callanor.android

import com.callanor.core.AiOptions
import com.callanor.core.SceneAnalysis

/** Gemini 视觉 describe 回调：把片段视频交给 Gemini 描述。 */
class GeminiVisionCallback(
    private val gemini: GeminiClient,
    private val options: AiOptions,
) : suspend (NarrationGenerator.VisionInput, String) -> String {
    override suspend fun invoke(input: NarrationGenerator.VisionInput, prompt: String) =
        gemini.describeVideo(options.geminiModel, requireNotNull(input.clip), SceneAnalysis.FRAMES_PER_SECOND, prompt)
}
