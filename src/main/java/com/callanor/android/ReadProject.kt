/*
 * Loads state and script, marking speech only when a source hash is set; failures give an empty
 * result.
 */
package com.callanor.android

import com.callanor.core.Project

internal fun readProject(files: AiProjectFiles, id: String, project: Project): Loaded =
    runCatching { Loaded(files.state(id), files.script(id), !project.sourceSha256.isBlank() && files.hasSpeech(id)) }
        .getOrElse { Loaded(null, null, false, it.message ?: "项目读取失败") }
