/*
 * Checks SceneAnalysis from chunk planning through prompt building and reply parsing to stitching
 * chunk results into one sheet, then how it treats replies without a keep_speech verdict and
 * replies it cannot use. The first test feeds each step's output into the next, so its speech
 * list, jobs and parsed results carry down the whole method.
 */
package com.callanor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SceneAnalysisTest {
    @Test
    fun parsesChunksAndStitchesTheSheet() {
        // 130 seconds splits into 0–60 and 60–130, so the last chunk takes the 70-second
        // remainder; 30 seconds stays one chunk.
        assertEquals(listOf(0.0 to 60.0, 60.0 to 130.0), SceneAnalysis.planChunks(130.0))
        assertEquals(listOf(0.0 to 30.0), SceneAnalysis.planChunks(30.0))
        val speech = listOf(SpeechSegment(1.0, 2.0, "你好"), SpeechSegment(50.0, 62.0, "欢迎"),
            SpeechSegment(62.0, 63.0, "广播"), SpeechSegment(59.5, 60.0, "嗯"))
        // Speech ids are indices into the full list: chunk 0–60 takes 0, 1 and 3, while 60–65
        // takes 1 and 2 but not 3, which ends exactly at 60.
        val job0 = SceneAnalysis.prepareChunk(0, 2, 0.0, 60.0, speech)
        val job1 = SceneAnalysis.prepareChunk(1, 2, 60.0, 65.0, speech)
        assertEquals(setOf(0, 1, 3), job0.speechIds)
        assertEquals(setOf(1, 2), job1.speechIds)
        // Prompt lines keep the global index but show times relative to the chunk, cut to its
        // bounds: segment 1 (50–62) reads 50.0-60.0 in chunk 0 and 0.0-2.0 in chunk 1.
        assertTrue("#1 [50.0-60.0] 欢迎" in job0.prompt && "第 1/2 段，时长 60 秒" in job0.prompt)
        assertTrue("#1 [0.0-2.0] 欢迎" in job1.prompt && "#2 [2.0-3.0] 广播" in job1.prompt)

        val reply = "结果如下```json\n{\"blocks\":[" +
            "{\"start\":5,\"end\":12,\"scene\":\"大殿\",\"tone\":\" Sigh \",\"importance\":150,\"visible_text\":\"清水寺\"}," +
            "{\"start\":0,\"end\":6,\"scene\":\"山门\",\"entities\":[\"山门\",\"山门\",\" \"],\"importance\":\"x\"}," +
            "{\"start\":12,\"end\":12.3},{\"start\":30,\"end\":20},7]," +
            "\"keep_speech\":[3.0,1,9]}```"
        // The JSON is found inside prose and a fence. Importance 150 is capped at 100, " Sigh "
        // becomes sighs, duplicate and blank entities drop out, and the 0–6 block is cut to 5,
        // where the next block starts. The 0.3-second block, the reversed one and the bare 7 do
        // not appear in the result.
        val first = SceneAnalysis.parse(reply, 60.0)
        assertEquals(listOf(
            SceneBlock(0.0, 5.0, "山门", entities = listOf("山门")),
            SceneBlock(5.0, 12.0, "大殿", listOf("清水寺"), importance = 100, tone = "sighs"),
        ), first.blocks)
        assertEquals(listOf(3, 1, 9), first.keepSpeech)
        assertTrue(first.hadVerdict)
        val second = SceneAnalysis.parse("{\"blocks\":[{\"start\":0,\"end\":8}]}", 5.0)
        assertFalse(second.hadVerdict)
        assertEquals(listOf(SceneBlock(0.0, 5.0)), second.blocks)

        // finishChunk drops keep_speech ids outside the chunk's own set, so 9 goes. The second
        // chunk's 0–5 block shifts by 60 and is cut at the 64-second total. Segment 2, seen only
        // in the chunk without a verdict, still ends up not kept.
        val parts = listOf(SceneAnalysis.finishChunk(first, job0.speechIds), SceneAnalysis.finishChunk(second, job1.speechIds))
        assertEquals(listOf(3, 1), parts[0].keepSpeech)
        val sheet = SceneAnalysis.sheet(parts, listOf(0.0, 60.0), 64.0, "m", speech)
        assertEquals(listOf(0.0 to 5.0, 5.0 to 12.0, 60.0 to 64.0), sheet.blocks.map { it.start to it.end })
        assertEquals(listOf(false, true, false, true), sheet.speech.map { it.keep })
        assertEquals("m", sheet.model)
    }

    @Test
    fun speechIsKeptWithoutAnyVerdictAndBadRepliesThrow() {
        val speech = listOf(SpeechSegment(1.0, 2.0, "你好"))
        // A chunk with no speech ids counts as decided even though its reply gave no verdict.
        // markSpeech keeps every segment when its only part is undecided.
        val silent = SceneAnalysis.finishChunk(SceneAnalysis.ChunkResult(emptyList(), emptyList(), false), emptySet())
        assertTrue(silent.hadVerdict)
        val undecided = SceneAnalysis.ChunkResult(emptyList(), emptyList(), false)
        assertTrue(SceneAnalysis.markSpeech(speech, listOf(undecided)).single().keep)
        assertThrows(IllegalArgumentException::class.java) { SceneAnalysis.parse("没有结果", 60.0) }
        assertThrows(IllegalArgumentException::class.java) { SceneAnalysis.parse("{\"scene\":1}", 60.0) }
    }
}
