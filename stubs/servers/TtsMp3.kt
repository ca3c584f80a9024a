/*
 * The speech of the TTS stand-ins (TtsBailianServer, TtsElevenLabsServer): turns text into real
 * MPEG-1 Layer III audio, mono, at the sample rate and bit rate a request asks for. Each letter or
 * character becomes a voiced syllable of 16 granules (about 209 ms at 44.1 kHz) whose spectrum holds
 * the harmonics of a pitch taken from that character, rising and falling in loudness; spaces and
 * punctuation become pauses and [tags] are not spoken, so the length follows the text. The frames
 * have no scale factors and code their spectral lines with Huffman table 1.
 */
package com.callanor.android

import java.io.ByteArrayOutputStream

object TtsMp3 {
    private val rates = listOf(44_100, 48_000, 32_000)
    private val bitRates = listOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)

    /** Null when MPEG-1 Layer III has no such sample rate or bit rate. */
    fun speak(text: String, sampleRate: Int = 44_100, kbps: Int = 128): ByteArray? {
        val rateIndex = rates.indexOf(sampleRate)
        val bitRateIndex = bitRates.indexOf(kbps) + 1
        if (rateIndex < 0 || bitRateIndex == 0) return null
        // One spectrum of 576 lines (0 or ±1) and its global gain per granule; null is silence.
        val granules = mutableListOf<Pair<IntArray, Int>?>()
        repeat(4) { granules += null }
        for (char in text.replace(Regex("\\[[^\\]]*\\]"), "")) {
            if (!char.isLetterOrDigit()) {
                repeat(6) { granules += null }
                continue
            }
            val pitch = 3 + char.code % 3
            repeat(16) { granule ->
                val lines = IntArray(576)
                for (line in pitch until 64 step pitch) lines[line] = if ((line / pitch + granule) % 2 == 0) 1 else -1
                granules += lines to 176 + 4 * minOf(granule, 15 - granule, 4)
            }
        }
        repeat(4) { granules += null }
        val out = ByteArrayOutputStream()
        val slots = 144 * kbps * 1000
        var rest = 0
        for (frame in 0 until (granules.size + 1) / 2) {
            rest += slots % sampleRate
            val padding = if (rest >= sampleRate) 1 else 0
            rest -= padding * sampleRate
            val bits = Bits(slots / sampleRate + padding)
            // Header: sync, MPEG-1, Layer III, no CRC, bit rate, sample rate, padding, mono.
            bits.put(0xFFF, 12); bits.put(0b1011, 4); bits.put(bitRateIndex, 4); bits.put(rateIndex, 2)
            bits.put(padding, 1); bits.put(0, 1); bits.put(0b11, 2); bits.put(0, 6)
            val pair = listOf(granules.getOrNull(2 * frame), granules.getOrNull(2 * frame + 1))
            val codes = pair.map { huffman(it?.first) }
            // Side info: main data begins here, no scale factor sharing.
            bits.put(0, 9 + 5 + 4)
            pair.forEachIndexed { index, granule ->
                val lastLine = granule?.first?.indexOfLast { it != 0 } ?: -1
                bits.put(codes[index].length, 12)
                bits.put((lastLine + 2) / 2, 9)
                bits.put(granule?.second ?: 0, 8)
                bits.put(0, 4 + 1)
                repeat(3) { bits.put(1, 5) }
                bits.put(0, 4 + 3 + 1 + 1 + 1)
            }
            codes.forEach { code -> code.forEach { bits.put(it - '0', 1) } }
            out.write(bits.bytes)
        }
        return out.toByteArray()
    }

    /** The big-value pairs up to the last non-zero line, each in table 1 followed by its signs. */
    private fun huffman(lines: IntArray?): String = buildString {
        if (lines == null) return@buildString
        val pairs = (lines.indexOfLast { it != 0 } + 2) / 2
        for (pair in 0 until pairs) {
            val x = lines[2 * pair]
            val y = lines[2 * pair + 1]
            append(if (x == 0) (if (y == 0) "1" else "001") else (if (y == 0) "01" else "000"))
            if (x != 0) append(if (x < 0) '1' else '0')
            if (y != 0) append(if (y < 0) '1' else '0')
        }
    }

    private class Bits(size: Int) {
        val bytes = ByteArray(size)
        private var position = 0

        fun put(value: Int, count: Int) {
            for (bit in count - 1 downTo 0) {
                if ((value shr bit) and 1 == 1) bytes[position / 8] = (bytes[position / 8].toInt() or (0x80 shr position % 8)).toByte()
                position++
            }
        }
    }
}
