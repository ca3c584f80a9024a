/*
 * Copies a stream into a partial file, resuming after whatever the file already holds. The
 * existing bytes are first compared with the same number of bytes read from the input, which also
 * moves the input to the resume point; any mismatch or early end aborts. It then appends the rest
 * of the input while checking cancellation and free space and syncing to disk periodically, and
 * returns the file's total length.
 */
package com.callanor.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

internal object ResumableCopy {
    fun copy(
        input: InputStream,
        partial: File,
        checkCancelled: () -> Unit = {},
        progress: (Long) -> Unit = {},
    ): Long {
        val buffer = ByteArray(128 shl 10)
        var bytesCopied = if (partial.exists()) partial.length() else 0L
        if (bytesCopied > 0) {
            // The existing partial file must match the start of the input before appending.
            FileInputStream(partial).use { existing ->
                val candidateBuffer = ByteArray(128 shl 10)
                var remaining = bytesCopied
                while (remaining > 0) {
                    checkCancelled()
                    val chunkBytes = minOf(candidateBuffer.size.toLong(), remaining).toInt()
                    input.readExactly(buffer, chunkBytes)
                    existing.readExactly(candidateBuffer, chunkBytes)
                    // Only the first chunkBytes positions are compared, because the last chunk may
                    // be shorter than the buffer.
                    if (!buffer.indices.all { index -> index >= chunkBytes || buffer[index] == candidateBuffer[index] }) {
                        require(false) { "原视频已改变，不能继续旧导入，请重新导入" }
                    }
                    remaining -= chunkBytes
                }
            }
        }
        FileOutputStream(partial, true).use { output ->
            var pendingBytes = 0L
            try {
                while (true) {
                    checkCancelled()
                    val chunkSize = input.read(buffer)
                    if (chunkSize < 0) break
                    // Refuses to write if less than 16 MiB would remain after this chunk.
                    val freeSpace = partial.parentFile!!.usableSpace - chunkSize
                    check(freeSpace > (16L shl 20)) { "存储空间不足，请释放空间后继续" }
                    output.write(buffer, 0, chunkSize)
                    bytesCopied += chunkSize
                    pendingBytes += chunkSize
                    // Sync periodically rather than after every buffer.
                    if (pendingBytes >= (4L shl 20)) {
                        output.fd.sync()
                        pendingBytes = 0L
                    }
                    progress(bytesCopied)
                }
            } finally {
                // This also runs when checkCancelled or a write throws, so bytes already written
                // reach disk for the next resume.
                output.fd.sync()
            }
        }
        return bytesCopied
    }

    private fun InputStream.readExactly(buffer: ByteArray, size: Int) {
        var bytesRead = 0
        while (bytesRead < size) {
            val chunkSize = read(buffer, bytesRead, size - bytesRead)
            // A return of -1 means the stream ended before size bytes arrived.
            require(chunkSize > 0) { "原视频已缩短或读取中断，请重新导入" }
            bytesRead += chunkSize
        }
    }
}
