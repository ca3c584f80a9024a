/*
 * Text to synthesize plus an optional spoken-style instruction.
 */
package com.callanor.core

data class TtsRequest(val text: String, val instruction: String = "")
