/*
 * Resolves the voiced file for one line through ProjectInspector, throwing
 * IllegalArgumentException when options is null.
 */
package com.callanor.android

import com.callanor.core.AiOptions
import com.callanor.core.NarrationLine

import java.io.File

internal suspend fun voicedLineFile(
    app: VoiceoverApplication,
    id: String,
    options: AiOptions?,
    line: NarrationLine,
): File? = ProjectInspector.voicedLine(app.store, id, requireNotNull(options), line)
