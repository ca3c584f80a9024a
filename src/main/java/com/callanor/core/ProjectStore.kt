/*
 * Stores each project as a directory under root holding a project.json manifest, content-addressed
 * artifact files and per-key receipts. Every public method that reads or writes files holds one
 * ReentrantLock, so read-modify-save sequences from different threads cannot interleave; because
 * the lock is reentrant, list can call read and recoverInterrupted can call list and save. Each
 * file write goes through atomicWrite, so a crash leaves either the old file or the complete new
 * one. Commits write the receipt, then the artifact bytes, then the manifest, which lets
 * reusableArtifact rebuild a manifest entry lost to a crash.
 */
package com.callanor.core

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ProjectStore(private val root: File) {
    private val lock = ReentrantLock()
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    fun directory(id: String): File {
        // Only letters, digits and hyphens, 1 to 80 characters, so an id can contain no path
        // separator or dot and never matches a ".deleting" directory name.
        require(Regex("[a-zA-Z0-9-]{1,80}").matches(id)) { "Invalid project id" }
        return File(root, id)
    }

    fun list(): List<Project> = lock.withLock {
        // Directories whose manifest fails to read or validate, including ".deleting" ones
        // rejected by directory, are skipped silently; the result is ordered newest first.
        root.listFiles().orEmpty().filter { it.isDirectory }.mapNotNull { directory -> runCatching { read(directory.name) }.getOrNull() }.sortedByDescending { it.updatedAt }
    }

    fun read(id: String): Project = lock.withLock {
        json.decodeFromString<Project>(File(directory(id), "project.json").readText()).also {
            // The manifest's own id must equal its folder name, and only schema version 1 is
            // accepted.
            require(it.id == id && it.schemaVersion == 1) { "Unsupported project manifest" }
        }
    }

    fun save(project: Project) = lock.withLock {
        val file = File(directory(project.id), "project.json")
        atomicWrite(file, json.encodeToString(project).toByteArray(Charsets.UTF_8))
    }

    fun recoverInterrupted(): List<Project> = lock.withLock {
        list().map { project ->
            if (project.task.status == WorkStatus.RUNNING) {
                // The status is changed without touching updatedAt, so recovery does not reorder
                // the list.
                project.copy(task = project.task.copy(status = WorkStatus.INTERRUPTED, message = "上次运行已中断，已完成内容已保留")).also { save(it) }
            } else project
        }
    }

    fun delete(id: String): Unit = lock.withLock {
        val source = directory(id)
        if (!source.exists()) return
        // An unreadable manifest gives null here, and the project is still deleted.
        val current = runCatching { read(id).task.status }.getOrNull()
        require(current != WorkStatus.RUNNING) { "项目正在处理，不能删除" }
        val deletion = File(root, "$id.deleting")
        deletion.deleteRecursively()
        // The atomic rename makes the project vanish from list at once, before the slower
        // recursive delete runs.
        Files.move(source.toPath(), deletion.toPath(), StandardCopyOption.ATOMIC_MOVE)
        // This also removes ".deleting" directories left behind by earlier deletions that did not
        // finish.
        root.listFiles().orEmpty().filter { it.isDirectory && it.name.endsWith(".deleting") }.forEach { it.deleteRecursively() }
    }

    fun updateTask(id: String, task: TaskState): Project = lock.withLock {
        read(id).copy(updatedAt = System.currentTimeMillis(), task = task).also(::save)
    }

    fun artifactFile(id: String, fileName: String): File {
        // The name must not be "." or ".." and may contain no path separator.
        require(Regex("[a-zA-Z0-9_.-]{1,160}").matches(fileName) && fileName != "." && fileName != "..")
        // Artifact names may not collide with the manifest or with atomicWrite's temporary files.
        require(fileName != "project.json" && !fileName.endsWith(".partial"))
        return File(directory(id), fileName)
    }

    fun commitArtifact(id: String, key: String, inputKey: String, bytes: ByteArray): Project = lock.withLock {
        require(bytes.isNotEmpty()) { "Empty outputs are not successful checkpoints" }
        val project = read(id)
        val hash = sha256(bytes)
        // The name comes from the content hash, so identical bytes committed under two keys share
        // one file.
        val name = "artifact-$hash.bin"
        val output = artifactFile(id, name)
        val record = Artifact(name, hash, bytes.size.toLong(), inputKey)
        saveReceipt(id, key, record)
        atomicWrite(output, bytes)
        project.copy(updatedAt = System.currentTimeMillis(), artifacts = project.artifacts + (key to record)).also(::save)
    }

    fun reusableArtifact(id: String, key: String, inputKey: String): File? = lock.withLock {
        val project = read(id)
        // A manifest entry is used only when its inputKey matches and the file on disk still has
        // the recorded size and hash.
        project.artifacts[key]?.takeIf { it.inputKey == inputKey }?.let { validArtifact(id, it) }?.let { return it }

        // Fall back to the receipt written before the artifact, in case the manifest was not updated.
        val receipt = runCatching {
            json.decodeFromString<ArtifactReceipt>(receiptFile(id, key, inputKey).readText())
        }.getOrNull() ?: return null
        if (receipt.key != key || receipt.artifact.inputKey != inputKey) return null
        val file = validArtifact(id, receipt.artifact) ?: return null

        // The repair leaves updatedAt unchanged.
        save(project.copy(artifacts = project.artifacts + (key to receipt.artifact)))
        file
    }

    private fun validArtifact(
        id: String,
        record: Artifact
    ): File? {
        val file = artifactFile(id, record.fileName)
        // The length is checked first, so a wrong-sized file is rejected without rehashing it.
        if (!file.isFile || file.length() != record.size || sha256(file) != record.sha256) return null
        return file
    }

    private fun receiptFile(
        id: String,
        key: String,
        inputKey: String
    ): File {
        // The NUL separator keeps pairs such as ("ab", "c") and ("a", "bc") from producing the
        // same identity.
        val identity = sha256("$key\u0000$inputKey".toByteArray(Charsets.UTF_8))
        return File(directory(id), "receipt-$identity.json")
    }

    private fun saveReceipt(
        id: String,
        key: String,
        record: Artifact
    ) {
        require(key.isNotBlank() && record.inputKey.isNotBlank())
        atomicWrite(
            receiptFile(id, key, record.inputKey),
            json.encodeToString(ArtifactReceipt(key, record)).toByteArray(Charsets.UTF_8)
        )
    }

    fun commitCompletedFile(id: String, key: String, inputKey: String, completed: File): Project = lock.withLock {
        // The file must sit directly inside the project directory.
        require(completed.canonicalFile.parentFile == directory(id).canonicalFile)
        require(completed.isFile && completed.length() > 0L)
        require(completed.name != "project.json" && completed.name != read(id).sourceFile)
        val hash = sha256(completed)
        val name = "artifact-$hash.bin"
        val record = Artifact(name, hash, completed.length(), inputKey)
        saveReceipt(id, key, record)
        // Append mode leaves the content unchanged; the stream is opened only to fsync the data
        // before the rename.
        FileOutputStream(completed, true).use { it.fd.sync() }
        // Replacing an existing file is harmless, because the same name means the same hash and
        // therefore the same content.
        Files.move(
            completed.toPath(),
            artifactFile(id, name).toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
        // The manifest is read again after the move rather than reusing the copy read before it.
        read(id).let { it.copy(updatedAt = System.currentTimeMillis(), artifacts = it.artifacts + (key to record)) }.also(::save)
    }

    companion object {
        fun atomicWrite(file: File, bytes: ByteArray) {
            check(file.parentFile.isDirectory || file.parentFile.mkdirs())
            // The temporary name ends in ".partial", which artifactFile rejects, so no caller can
            // be handed a half-written file.
            val partial = File(file.parentFile, "${file.name}.partial")
            partial.outputStream().use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            // ATOMIC_MOVE throws if the file system cannot rename atomically.
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            return digest.digest().hex()
        }

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).hex()
        /**
         * Each byte becomes two lowercase hex digits, giving a 64-character SHA-256 string;
         * "artifact-" plus the hash plus ".bin" is 77 characters, within artifactFile's limit of
         * 160.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    }
}
