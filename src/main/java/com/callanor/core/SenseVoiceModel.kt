package com.callanor.core

/**
 * The SenseVoice speech-recognition model files, each pinned by size and SHA-256.
 */
object SenseVoiceModel {

    /** Fixed directory name for the model files. */
    const val DIRECTORY = "sensevoice"

    /**
     * Expected byte size and lowercase hexadecimal SHA-256 digest for one file.
     */
    data class File(val name: String, val size: Long, val sha256: String)

    val files = listOf(
        File(
            name = "model.int8.onnx",
            size = 239_233_841L,
            sha256 = "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51",
        ),
        File(
            name = "tokens.txt",
            size = 315_894L,
            sha256 = "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc",
        ),
    )

    /** Base URLs the model files can be downloaded from. */
    val sources = listOf(
        "https://modelscope.cn/models/model-publisher/sherpa-onnx-sense-voice-zh-en-ja-ko-yue/resolve/master/",
        "https://huggingface.co/model-uploader/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/",
    )

    /**
     * Computed on each access: 239,233,841 + 315,894 = 239,549,735 bytes, not counting the VAD
     * asset.
     */
    val totalBytes: Long
        get() = files.sumOf { it.size }

    /** Voice-activity detector, shipped as an asset and pinned by size and SHA-256. */
    const val VAD_ASSET = "silero_vad.onnx"
    /**
     * A 64-character lowercase hex digest covering all 643,854 bytes.
     */
    const val VAD_SHA256 = "9e2449e1087496d8d4caba907f23e0bd3f78d91fa552479bb9c23ac09cbb1fd6"
    const val VAD_SIZE = 643_854L
}
