/*
 * Maps each extracted frame to a DeepSeek frame made of its seconds and base64 JPEG. It then asks
 * the configured DeepSeek model to describe them with the prompt.
 */
package com.callanor.android

import com.callanor.core.AiOptions
import com.callanor.core.DeepSeekApi

/** DeepSeek 视觉（抽帧）describe 回调。 */
class DeepSeekVisionCallback(
    private val deepseek: DeepSeekClient,
    private val options: AiOptions,
) : suspend (NarrationGenerator.VisionInput, String) -> String {
    override suspend fun invoke(input: NarrationGenerator.VisionInput, prompt: String) =
        deepseek.describeFrames(options.deepseekModel, input.frames.map { DeepSeekApi.Frame(it.seconds, it.jpegBase64) }, prompt)
}
