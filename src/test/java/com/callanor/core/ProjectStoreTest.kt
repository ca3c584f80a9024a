/*
 * Tests ProjectStore on a temporary folder: recovery of runs left RUNNING, the rules for listing
 * and deleting, and artifacts that are reused only while their input key and content still match.
 * It also tests ResumableCopy, which continues a partial import only when the partial is a prefix
 * of the same source.
 */
package com.callanor.core

import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProjectStoreTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Every project gets a VOICE task; only the status and update time vary.
     */
    private fun project(id: String, status: WorkStatus, updatedAt: Long) = Project(
        id = id, displayName = id, createdAt = 0, updatedAt = updatedAt, sourceSha256 = "s", sourceBytes = 1,
        durationMs = 1, width = 2, height = 2, task = TaskState(Stage.VOICE, status),
    )

    @Test
    fun recoverInterruptedMarksRunningProjectsAndKeepsTheRest() {
        val root = temp.root
        val store = ProjectStore(root)
        store.save(project("a", WorkStatus.RUNNING, 1))
        store.save(project("b", WorkStatus.COMPLETED, 2))
        // One directory has unreadable JSON and another holds a copy of a's manifest under a
        // different name; both are left out of the result.
        File(root, "broken").mkdirs()
        File(root, "broken/project.json").writeText("{")
        File(root, "c").mkdirs()
        File(root, "c/project.json").writeText(File(root, "a/project.json").readText())

        val recovered = store.recoverInterrupted()
        // Newest updatedAt comes first, and only the running project changes, to INTERRUPTED.
        assertEquals(listOf("b" to WorkStatus.COMPLETED, "a" to WorkStatus.INTERRUPTED), recovered.map { it.id to it.task.status })
        // The change is saved with its reason, so a fresh store reads it back.
        assertEquals(TaskState(Stage.VOICE, WorkStatus.INTERRUPTED, "上次运行已中断，已完成内容已保留"), ProjectStore(root).read("a").task)
        store.save(project("r", WorkStatus.RUNNING, 3))
        // A running project cannot be deleted, and an id that climbs out of the root is refused.
        assertThrows(IllegalArgumentException::class.java) { store.delete("r") }
        assertThrows(IllegalArgumentException::class.java) { store.directory("../a") }
        store.delete("b")
        // Newest first: r at 3, then a at 1.
        assertEquals(listOf("r", "a"), store.list().map { it.id })
    }

    @Test
    fun artifactsAreReusedOnlyWhenIntactAndRecoveredFromReceipts() {
        val store = ProjectStore(temp.root)
        val bare = project("p", WorkStatus.RUNNING, 1)
        store.save(bare)
        store.commitArtifact("p", "script", "in-1", "稿".toByteArray())
        val file = store.reusableArtifact("p", "script", "in-1")!!
        assertEquals("稿", file.readText())
        // The artifact is found only under the same input key.
        assertNull(store.reusableArtifact("p", "script", "in-2"))
        // A crash before the manifest save: the receipt still finds the artifact.
        store.save(bare)
        // save(bare) wrote a manifest with no artifacts, yet the receipt still finds the file and
        // puts script back into the manifest.
        assertEquals(file, store.reusableArtifact("p", "script", "in-1"))
        assertEquals(setOf("script"), store.read("p").artifacts.keys)
        file.writeText("改")
        // The changed content no longer matches, so the artifact is not reused.
        assertNull(store.reusableArtifact("p", "script", "in-1"))

        val done = File(store.directory("p"), "voice.tmp").apply { writeText("音频") }
        // Takes an already written file instead of bytes.
        store.commitCompletedFile("p", "voice", "in-3", done)
        assertEquals("音频", store.reusableArtifact("p", "voice", "in-3")!!.readText())
        // The manifest's own name cannot be used as an artifact file.
        assertThrows(IllegalArgumentException::class.java) { store.artifactFile("p", "project.json") }
    }

    @Test
    fun resumableCopyContinuesOnlyTheSameSource() {
        val partial = temp.newFile("source.partial")
        partial.writeText("abc")
        val seen = mutableListOf<Long>()
        // The partial "abc" is a prefix of "abcdef", so only "def" is appended; both the return
        // value and the last progress value are the full 6 bytes.
        assertEquals(6L, ResumableCopy.copy(ByteArrayInputStream("abcdef".toByteArray()), partial, progress = { seen += it }))
        assertEquals("abcdef", partial.readText())
        assertEquals(6L, seen.last())

        partial.writeText("abx")
        // A partial whose bytes differ from the start of the source is refused with the
        // user-facing message.
        val changed = assertThrows(IllegalArgumentException::class.java) { ResumableCopy.copy(ByteArrayInputStream("abcdef".toByteArray()), partial) }
        assertEquals("原视频已改变，不能继续旧导入，请重新导入", changed.message)
        partial.writeText("abcdefgh")
        // A partial longer than the source is refused as well.
        assertThrows(IllegalArgumentException::class.java) { ResumableCopy.copy(ByteArrayInputStream("abc".toByteArray()), partial) }
        // An exception from the cancellation check escapes copy.
        assertThrows(IllegalStateException::class.java) {
            ResumableCopy.copy(ByteArrayInputStream("abcdefghij".toByteArray()), partial, checkCancelled = { error("cancelled") })
        }
    }
}
