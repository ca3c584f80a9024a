/*
 * Defines the fixed set of narration tones, each with an id and display label, plus lenient
 * parsing from free text.
 */
package com.callanor.core

enum class NarrationTone(val id: String, val displayName: String) {
    NEUTRAL("neutral", "平常"),
    CALM("calm", "舒缓"),
    HAPPY("happy", "开心"),
    EXCITED("excited", "惊喜"),
    CURIOUS("curious", "好奇"),
    SIGHS("sighs", "感慨"),
    LAUGHS("laughs", "自嘲"),
    WHISPER("whisper", "轻声");

    companion object {
        fun parse(value: String?): NarrationTone {
            // Null, blank or unknown input falls to NEUTRAL, and case and surrounding spaces are
            // ignored, so " Laugh " gives LAUGHS.
            val normalized = value.orEmpty().trim().lowercase()
            return when (normalized) {
                "calm" -> CALM
                "happy" -> HAPPY
                "excited" -> EXCITED
                "curious" -> CURIOUS
                "sighs", "sigh" -> SIGHS
                "laughs", "laugh", "laughing" -> LAUGHS
                "whisper", "whispers" -> WHISPER
                else -> NEUTRAL
            }
        }
    }
}
