package com.calnodor.core

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Mixes 16-bit PCM to mono and resamples it to 8 kHz through a windowed-sinc
 * low-pass below 4 kHz. Output sample j stands at input sample
 * j * inputRate / 8000, counted from the first input fed; state carries across
 * calls, so chunked input gives the same output as whole input.
 */
class Downsampler(
    private val inputRate: Int,
    private val onSamples: (samples: FloatArray, count: Int) -> Unit,
) {
    // output j sits at input j * up / down exactly (up/down = inputRate / 8000 reduced)
    private val gcd = gcd(inputRate, 8000)
    /**
     * For 44100 Hz input, gcd is 100, so down = 80 and up = 441, and output j sits at input j *
     * 5.5125.
     */
    private val down = 8000 / gcd
    private val up = inputRate / gcd
    private val passThrough = inputRate == 8000

    // cutoff below 4 kHz (and below the input's own Nyquist when upsampling)
    private val cutoff = 0.45 * min(inputRate, 8000) / inputRate
    /**
     * The kernel spans about eight cycles of the cutoff on each side. At 44100 Hz the cutoff is
     * about 0.0816, so half is about 49.
     */
    private val half = ceil(8 / (2 * cutoff)).toInt()

    // one kernel per fractional phase, taps for inputs n0 - half + 1 .. n0 + half
    private val kernels = Array(if (passThrough) 0 else down) { phase ->
        val frac = phase.toDouble() / down
        val k = DoubleArray(2 * half) { i ->
            val t = (i - half + 1) - frac
            val x = 2 * cutoff * t
            val sinc = if (t == 0.0) 1.0 else sin(PI * x) / (PI * x)
            // The Hann window falls to zero at |t| = half, so the truncated ends add no step.
            val w = 0.5 + 0.5 * cos(PI * t / half)
            sinc * w
        }
        // Each kernel is scaled to sum to 1, so a constant input comes out unchanged at every
        // phase.
        val sum = k.sum()
        FloatArray(k.size) { (k[it] / sum).toFloat() }
    }

    // mono history; history[0] is input sample `base` (negative indices are silence)
    private var history = FloatArray(4096)
    /**
     * History begins with half - 1 silent samples, so output 0 has its left taps on silence rather
     * than out of range.
     */
    private var base = -(half - 1).toLong()
    private var filled = half - 1
    private var nextOut = 0L

    fun feedPcm16(pcm: ShortArray, count: Int, channels: Int) {
        val frames = count / channels
        if (frames == 0) return
        val mono = FloatArray(frames) { f ->
            var sum = 0
            for (c in 0 until channels) sum += pcm[f * channels + c]
            // Channels are averaged and scaled into [-1, 1).
            sum / (32768f * channels)
        }
        // At exactly 8 kHz no filtering is done, and the mono buffer is handed on as is.
        if (passThrough) { onSamples(mono, frames); return }
        if (filled + frames > history.size) history = history.copyOf(maxOf(history.size * 2, filled + frames))
        System.arraycopy(mono, 0, history, filled, frames)
        filled += frames

        // This only estimates the output size; the loop doubles the buffer if more outputs fit.
        var out = FloatArray((frames.toLong() * down / up + 2).toInt())
        var produced = 0
        val end = base + filled // one past the last input held
        while (true) {
            val pos = nextOut * up
            val n0 = pos / down
            // the kernel reaches half inputs ahead
            if (n0 + half >= end) break
            val kernel = kernels[(pos % down).toInt()]
            val from = (n0 - half + 1 - base).toInt()
            var acc = 0f
            for (i in kernel.indices) acc += history[from + i] * kernel[i]
            if (produced == out.size) out = out.copyOf(out.size * 2)
            out[produced++] = acc
            nextOut++
        }
        // drop inputs no later output reaches
        val keepFrom = (nextOut * up / down - half + 1 - base).toInt().coerceIn(0, filled)
        if (keepFrom > 0) {
            System.arraycopy(history, keepFrom, history, 0, filled - keepFrom)
            filled -= keepFrom
            base += keepFrom
        }
        // The buffer may be longer than produced, so only count samples are valid.
        if (produced > 0) onSamples(out, produced)
    }

    private fun gcd(a: Int, b: Int): Int { var (x, y) = a to b; while (y != 0) { val t = x % y; x = y; y = t }; return x }
}
