/*
 * Computes an in-place forward discrete Fourier transform of length n on separate real and
 * imaginary arrays, using twiddle tables built once per instance. transform first reorders the
 * values by bit-reversed index, then runs log2(n) butterfly passes of doubling size. Each pass
 * reads its twiddles at stride n/size. Both arrays must hold at least n values.
 */
package com.calnodor.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** In-place radix-2 complex FFT of a fixed power-of-two size. */
class Fft(private val n: Int) {
    /**
     * Only half the circle is stored: k stays below size/2 and the stride is n/size, so k * step
     * stays below n/2. The negated sine makes each twiddle e^(-2πik/n), the forward sign.
     */
    private val cosTable = DoubleArray(n / 2) { cos(2.0 * PI * it / n) }
    private val sinTable = DoubleArray(n / 2) { -sin(2.0 * PI * it / n) }
    private val levels = Integer.numberOfTrailingZeros(n)

    init {
        // Each pass below doubles size from 2 up to n, which only reaches n exactly when n is a
        // power of two.
        require(n > 0 && n and (n - 1) == 0) { "FFT size must be a power of two: $n" }
    }

    /** Replaces (re, im) with its forward transform. */
    fun transform(re: DoubleArray, im: DoubleArray) {
        // bit-reversal permutation
        for (i in 0 until n) {
            // Reversing all 32 bits and then dropping the unused high ones leaves the low `levels`
            // bits reversed. For example, with n = 8, i = 1 (001) gives j = 4 (100).
            val j = Integer.reverse(i) ushr (32 - levels)
            // Swapping only when j > i exchanges each pair once; swapping again at j would undo
            // it.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var size = 2
        while (size <= n) {
            val half = size / 2
            val step = n / size
            for (start in 0 until n step size) {
                for (k in 0 until half) {
                    val a = start + k
                    val b = a + half
                    val wr = cosTable[k * step]
                    val wi = sinTable[k * step]
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
            }
            size *= 2
        }
    }
}
