package com.callanor.android

import java.io.File

/** Probes [file]; null if probing fails. */
suspend fun probeFile(file: File): VideoReencode.Probe? =
    runCatching { VideoReencode.probe(file) }.getOrNull()
