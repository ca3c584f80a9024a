/*
 * Hands a chunk's extracted frames and the prompt to Bailian frame description, using the
 * configured vision model.
 */
package com.callanor.android

import com.callanor.core.AiOptions

/** 百炼视觉 describe 回调（抽帧）。 */
class BailianVisionCallback(
    private val bailian: BailianClient,
    private val options: AiOptions,
) : suspend (NarrationGenerator.VisionInput, String) -> String {
    override suspend fun invoke(input: NarrationGenerator.VisionInput, prompt: String) =
        bailian.describeFrames(options.visionModel, input.frames, prompt)
}
