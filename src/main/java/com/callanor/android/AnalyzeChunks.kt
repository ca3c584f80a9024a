/*
 * Analyzes each time chunk of the video concurrently and returns one entry per chunk, or null for
 * a chunk that failed or was skipped. Each chunk hashes a key built from the provider prefix,
 * source hash, time range and prompt. A stored artifact with a matching hash is decoded and reused
 * without calling the model. Otherwise the chunk waits for a permit from the shared semaphore,
 * extracts its input under the media mutex, and describes it with retries. It then stores the
 * result and reports progress through the shared counter. The first error is kept in the shared
 * failure reference.
 */
package com.callanor.android

import android.media.MediaMetadataRetriever
import com.callanor.core.AiData
import com.callanor.core.Project
import com.callanor.core.ProjectStore
import com.callanor.core.SceneAnalysis
import com.callanor.core.ServiceException
import com.callanor.core.SpeechSegment
import com.callanor.core.VisionProviders
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

internal suspend fun NarrationGenerator.analyzeChunks(
    projectId: String, source: File, project: Project,
    chunks: List<Pair<Double, Double>>, speech: List<SpeechSegment>, vision: NarrationGenerator.Vision,
    onProgress: (String) -> Unit, gate: Semaphore, done: AtomicInteger, failure: AtomicReference<Exception?>,
    mediaLock: Mutex, retriever: MediaMetadataRetriever, clipDir: File,
): List<SceneAnalysis.ChunkResult?> = coroutineScope {
    // Because awaitAll is applied to the list built by mapIndexed, results stay in chunk order
    // whatever order the chunks finish in.
    chunks.mapIndexed { index, (start, end) ->
        async {
            val duration = end - start
            val job = SceneAnalysis.prepareChunk(index, chunks.size, start, end, speech)
            val prompt = vision.prompt(job.prompt)
            // The key holds the source hash, both formatted bounds and the full prompt, so a
            // change to any of them gives a new hash and a cache miss.
            val input = VisionProviders.keyPrefix(vision.id) + "scene-v1\n" + project.sourceSha256 + "\n" +
                fmt(start) + "-" + fmt(end) + "\n0.5\n" + prompt
            val artifact = VisionProviders.chunkArtifact(vision.id, index)
            val hash = ProjectStore.sha256(input.toByteArray(Charsets.UTF_8))
            val cached = store.reusableArtifact(projectId, artifact, hash)
            // A cache hit skips both the semaphore and the failure check, so cached chunks still
            // return results after another chunk has failed.
            if (cached != null) {
                val cache = AiData.json.decodeFromString(
                    SceneAnalysis.ChunkCache.serializer(), cached.readText())
                onProgress("理解画面（${vision.name}）${done.incrementAndGet()}/${chunks.size}")
                return@async SceneAnalysis.finishChunk(cache.result(), job.speechIds)
            }
            // The permit is taken before the try, so the finally releases only a permit that was
            // actually acquired.
            gate.acquire()
            try {
                // 已有块失败时不再发新的视觉请求。
                if (failure.get() != null) return@async null
                val visionInput = mediaLock.withLock {
                    // MediaMetadataRetriever 不能并发访问，但可由多个块分别
                    // 完成串行抽帧，再把模型请求放进同一个信号量并发执行。
                    vision.prepare(context, retriever, project, source, clipDir, index, start, end)
                }
                val chunkResult = try {
                    SceneAnalysis.finishChunk(
                        describeWithRetry(duration) { vision.describe(visionInput, prompt) },
                        job.speechIds,
                    )
                } finally {
                    // The clip, when there is one, is deleted whether describing succeeds or
                    // throws.
                    visionInput.clip?.delete()
                }
                // An artifact is written only after a successful description, so a failed chunk
                // leaves nothing for later cache lookups.
                store.commitArtifact(
                    projectId,
                    artifact,
                    hash,
                    AiData.json.encodeToString(
                        SceneAnalysis.ChunkCache.serializer(),
                        SceneAnalysis.ChunkCache(vision.model, chunkResult.blocks, chunkResult.keepSpeech, chunkResult.hadVerdict),
                    ).toByteArray(Charsets.UTF_8),
                )
                onProgress("理解画面（${vision.name}）${done.incrementAndGet()}/${chunks.size}")
                chunkResult
            } catch (exc: ServiceException) {
                // compareAndSet keeps only the first error, and any later error is dropped while
                // its chunk still yields null.
                failure.compareAndSet(null, exc)
                null
            } catch (exc: IllegalArgumentException) {
                failure.compareAndSet(null, exc)
                null
            } catch (exc: IllegalStateException) {
                // Cancellation is an IllegalStateException too; it is passed on, not kept as a failure.
                if (exc is CancellationException) throw exc
                failure.compareAndSet(null, exc)
                null
            } finally {
                gate.release()
            }
        }
    }.awaitAll()
}
