package com.callanor.core

import java.io.IOException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Streaming band-limited sinc resampler (Kaiser window).
 * Low-pass filters the source before changing the rate so that content above the new
 * Nyquist frequency does not alias; samples pass straight through when both rates are equal.
 */
class SincResampler(
    private val inRate: Int,
    private val outRate: Int,
    private val emit: Output,
) {
    fun interface Output {
        @Throws(IOException::class)
        fun accept(value: Double)
    }

    private val passThrough = inRate == outRate
    private val step = inRate.toDouble() / outRate
    /**
     * Cutoff is in cycles per input sample, 3% below the lower Nyquist; 48000 to 16000 gives 0.97
     * * 8000 / 48000 ≈ 0.162.
     */
    private val fc = 0.97 * minOf(inRate, outRate) / 2.0 / inRate // normalized cutoff (<1)
    /**
     * Half-width in input samples widens with the downsampling ratio; 48000 to 16000 (step 3)
     * gives 48 taps each side.
     */
    private val span = ceil(max(1.0, step) * 16).toInt()

    // Polyphase tables: one coefficient set per output phase (outRate / gcd), computed once.
    private val poly: Array<DoubleArray>?
    private val gcd = gcd(inRate, outRate)
    /**
     * Fractional output positions repeat every `phases` outputs; 44100 to 48000 has gcd 300, so
     * 160 phases.
     */
    private val phases = outRate / gcd
    private val table: DoubleArray

    // Buffer over the most recent source samples (absolute index space).
    private var buf = DoubleArray(4096)
    private var bufBase = 0L // absolute index of buf[0]
    private var size = 0
    private var nIn = 0L // absolute count of source samples fed
    private var nOut = 0L // absolute count of output samples produced

    init {
        require(inRate > 0 && outRate > 0)
        // Covers |d| up to span + 1 plus one interpolation neighbour; `kernel` returns zero beyond
        // it.
        table = DoubleArray((span + 1) * OVERSAMPLE + 2) { i -> kernelExact(i / OVERSAMPLE.toDouble()) }
        poly =
            if (phases <= MAX_PHASES) {
                Array(phases) { m ->
                    DoubleArray(2 * span + 1) { i ->
                        kernelExact((i - span) - m.toDouble() * gcd / outRate)
                    }
                }
            } else null // too many phases -> direct evaluation with tabulated kernel
    }

    /** Output samples due for the input fed so far but not yet emitted. */
    val pending: Long get() = max(0L, nIn * outRate / inRate - nOut)

    @Throws(IOException::class)
    fun push(x: Double) {
        if (passThrough) {
            nIn++
            nOut++
            emit.accept(x)
            return
        }
        if (size == buf.size) {
            // compact: drop samples no output position will reference again
            val drop = max(0L, floor(nOut * step).toLong() - span - bufBase).toInt().coerceAtMost(size)
            if (drop > 0) {
                System.arraycopy(buf, drop, buf, 0, size - drop)
                size -= drop
                bufBase += drop
            }
            // Grows only when nothing could be dropped.
            if (size == buf.size) buf = buf.copyOf(buf.size * 2)
        }
        buf[size++] = x
        nIn++
        produce(flush = false)
    }

    @Throws(IOException::class)
    fun finish() {
        if (!passThrough) produce(flush = true)
    }

    private fun produce(flush: Boolean) {
        val target = nIn * outRate / inRate
        while (nOut < target) {
            // Integer numerator keeps center and phase exact over long streams, where nOut * step
            // would drift.
            val t = nOut * inRate // output position in source-index units, numerator
            val intPart = if (poly != null) t / outRate else null
            val centerNum = if (poly != null) 0.0 else nOut * step
            val center = if (poly != null) intPart!! else floor(centerNum).toLong()
            // stop until enough inputs have arrived for this output
            if (!flush && center + span >= nIn) break
            // nOut * inRate mod outRate is always a multiple of gcd, so this lands in [0, phases).
            val phase = if (poly != null) (t % outRate / gcd).toInt() else -1
            val coeffs = if (poly != null) poly[phase] else null

            var acc = 0.0
            // Positions before the first sample contribute zero.
            val lo = maxOf(center - span, bufBase, 0L)
            val hi = minOf(center + span, nIn - 1)
            var idx = (lo - bufBase).toInt()
            if (coeffs != null) {
                // coeffs[k] corresponds to i = center - span + k
                var k = (lo - (center - span)).toInt()
                var i = lo
                while (i <= hi) {
                    acc += coeffs[k++] * buf[idx++]
                    i++
                }
            } else {
                var i = lo
                while (i <= hi) {
                    acc += kernel(i - centerNum) * buf[idx++]
                    i++
                }
            }
            emit.accept(acc)
            nOut++
        }
    }

    private fun kernel(d: Double): Double {
        // Linear interpolation between table points spaced 1/1024 of a sample apart.
        val pos = abs(d) * OVERSAMPLE
        val p = pos.toInt()
        val i = p + 1
        if (i >= table.size) return 0.0
        val base = table[p]
        return base + (table[i] - base) * (pos - p)
    }

    private fun kernelExact(d: Double): Double {
        // The clamp keeps the square root real when |d| exceeds span + 1.
        val x = (d / (span + 1)).coerceIn(-1.0, 1.0)
        val win = besselI0(sqrt(1 - x * x) * BETA) / besselI0(BETA) // Kaiser window
        val arg = 2.0 * fc * d
        val s = if (arg == 0.0) 1.0 else sin(arg * PI) / (arg * PI)
        // The 2 * fc factor gives roughly unit gain at DC.
        return 2.0 * fc * s * win
    }

    companion object {
        private const val BETA = 9.0
        private const val MAX_PHASES = 4096
        private const val OVERSAMPLE = 1024

        private fun gcd(a0: Int, b0: Int): Int {
            var a = a0
            var b = b0
            while (b != 0) {
                val t = a % b
                a = b
                b = t
            }
            return a
        }

        /** Modified Bessel function of the first kind, order zero, by its power series. */
        fun besselI0(x: Double): Double {
            var sum = 1.0
            var term = 1.0
            var k = 1.0
            while (true) {
                val quotient = x / (2.0 * k)
                term *= quotient * quotient
                sum += term
                if (term < 1e-15 * sum) return sum
                k += 1.0
            }
        }
    }
}
