/*
 * Stand-in for the speech-model file hosts (SenseVoiceModel.sources, ModelScope and Hugging Face): a
 * mockwebserver3 server on 127.0.0.1 that serves the files of one folder by name. A "Range: bytes=N-"
 * request gets 206 with the bytes from N and a Content-Range, a range at or past the end gets 416, a
 * missing file 404. Runs point AiPreferences' "model" base address at it.
 */
package com.callanor.android

import java.io.File
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer

class FileServer(private val root: File) : LoopbackServer() {
    /** The base address the file names are appended to. */
    val baseUrl: String get() = server.url("/files/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val file = File(root, request.url.pathSegments.last())
        if (!file.isFile) return MockResponse.Builder().code(404).build()
        val size = file.length()
        val from = request.headers["Range"]?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
        if (from != null && from >= size) {
            return MockResponse.Builder().code(416).addHeader("Content-Range", "bytes */$size").build()
        }
        val start = from ?: 0L
        val body = Buffer()
        file.inputStream().use { input ->
            input.skip(start)
            body.readFrom(input)
        }
        return MockResponse.Builder()
            .code(if (from != null) 206 else 200)
            .apply { if (from != null) addHeader("Content-Range", "bytes $start-${size - 1}/$size") }
            .body(body)
            .build()
    }
}
