package com.calnodor.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Spectrogram → spectral whitening → spectral-peak constellation hashes.
 *
 * Whitening subtracts a slowly updated background spectrum from each
 * log-magnitude frame, so the hash is built only on what *changes* over time.
 *
 * Hash layout (22 bits):  f1[8] | f2[8] | dt[6] — anchor bin f1, partner bin f2,
 * frame gap dt.
 *
 * Samples are pushed through [feed]; frames are 512 samples with a hop of 256.
 */
class Fingerprinter(private val sink: (hash: Int, frame: Int) -> Unit) {
    private val fft = Fft(512)
    private val window = DoubleArray(512) { 0.5 - 0.5 * cos(2.0 * PI * it / 512) }
    private val frameBuffer = FloatArray(512)
    private var frameFill = 0
    private val re = DoubleArray(512)
    private val im = DoubleArray(512)

    // bootstrap: collect 32 frames, average them into the initial background,
    // which the whitening step then updates as it goes
    private val warmup = ArrayList<DoubleArray>(32)
    private var background: DoubleArray? = null

    // three consecutive whitened frames form the peak-picking neighbourhood
    private var prevRow: DoubleArray? = null
    private var curRow: DoubleArray? = null
    private var whitenedFrames = 0
    private val anchors = ArrayDeque<Anchor>()
    private val candidates = ArrayList<Int>()

    private class Anchor(val frame: Int, val bin: Int) { var emitted = 0 }

    /** STFT frames produced so far; frame i covers source samples i * 256 until i * 256 + 512. */
    var frameCount = 0
        private set

    /** Feed 8 kHz mono samples. */
    fun feed(samples: FloatArray, count: Int = samples.size) {
        for (i in 0 until count) {
            frameBuffer[frameFill++] = samples[i]
            // The window is full: process it, then keep the last 256 samples as the first half of
            // the next frame.
            if (frameFill == 512) {
                onSpectrum(logSpectrum())
                // shift left by the hop, keep the overlap
                System.arraycopy(frameBuffer, 256, frameBuffer, 0, 256)
                frameFill = 256
            }
        }
    }

    /** Call once at end of stream: flush a sub-warmup background (short recordings). */
    fun finish() {
        if (background == null && warmup.isNotEmpty()) flushWarmup()
    }

    private fun logSpectrum(): DoubleArray {
        for (n in 0 until 512) {
            re[n] = frameBuffer[n] * window[n]
            im[n] = 0.0
        }
        fft.transform(re, im)
        // Only the first 256 bins are kept; the upper half mirrors them for real input. The 1e-6
        // floor keeps ln finite for silent bins.
        return DoubleArray(256) { ln(sqrt(re[it] * re[it] + im[it] * im[it]) + 1e-6) }
    }

    private fun onSpectrum(magnitudes: DoubleArray) {
        frameCount++
        if (background == null) {
            warmup.add(magnitudes)
            // Whitening starts only once 32 frames are averaged; until then no hashes are emitted.
            if (warmup.size == 32) flushWarmup()
            return
        }
        whiten(magnitudes)
    }

    private fun flushWarmup() {
        val bg = DoubleArray(256)
        for (frame in warmup) {
            for (k in 0 until 256) bg[k] += frame[k]
        }
        // Divides by the actual count, so a partial warmup flushed from finish still gives a true
        // mean.
        for (k in 0 until 256) bg[k] /= warmup.size
        background = bg
        // Warmup frames are whitened afterwards, so they also contribute peaks and nudge the
        // background.
        for (frame in warmup) whiten(frame)
        warmup.clear()
    }

    private fun whiten(magnitudes: DoubleArray) {
        val bg = background!!
        val row = DoubleArray(256)
        for (k in 0 until 256) {
            row[k] = magnitudes[k] - bg[k]
            // Background tracks each bin with weight 0.03; a step change is about 60% absorbed
            // after 30 frames.
            bg[k] += 0.03 * (magnitudes[k] - bg[k])
        }
        val frame = whitenedFrames
        whitenedFrames++
        val prev = prevRow
        val cur = curRow
        // Peaks are picked for the middle of three rows, so the reported frame lags the newest row
        // by one.
        if (prev != null && cur != null) pickPeaks(frame - 1, prev, cur, row)
        prevRow = cur
        curRow = row
    }

    private fun pickPeaks(frame: Int, prev: DoubleArray, row: DoubleArray, next: DoubleArray) {
        candidates.clear()
        for (k in 5 until 251) {
            val v = row[k]
            // A peak must exceed 0.6 above background, beat the previous frame strictly and the
            // next frame or tie it.
            if (v <= 0.6 || v <= prev[k] || v < next[k]) continue
            var isMax = true
            // The ±6 window includes k itself; ties with neighbours still count as a maximum.
            for (j in max(0, k - 6) .. min(255, k + 6)) {
                if (row[j] > v) { isMax = false; break }
            }
            if (isMax) candidates.add(k)
        }
        // At most 5 peaks per frame, strongest first.
        val peaks = candidates.sortedByDescending { row[it] }.take(5)
        pair(frame, peaks)
    }

    private fun pair(frame: Int, peaks: List<Int>) {
        // pair each new peak with OLDER anchors; appending after the loop means a
        // frame never pairs with itself or a same-frame peak
        for (anchor in anchors) {
            val dt = frame - anchor.frame
            // dt stays within 1..50, so it fits the 6-bit field; bins below 256 fit their 8 bits.
            if (dt !in 1..50) continue
            for (f2 in peaks) {
                // Each anchor emits at most 5 hashes over its lifetime, so earlier frames' peaks
                // use up its budget.
                if (anchor.emitted >= 5) break
                if (abs(f2 - anchor.bin) > 64) continue
                // Hash is reported at the anchor's frame, not the partner's.
                sink((anchor.bin shl 14) or (f2 shl 6) or dt, anchor.frame)
                anchor.emitted++
            }
        }
        // Anchors are in frame order, so dropping from the front removes every anchor already 50
        // or more frames old.
        while (anchors.isNotEmpty() && frame - anchors.first().frame >= 50) {
            anchors.removeFirst()
        }
        for (f1 in peaks) anchors.addLast(Anchor(frame, f1))
    }

    companion object {
        /**
         * Core helper: one call, whole signal → hashes. A trailing partial frame
         * is dropped.
         */
        fun fingerprint(samples8k: FloatArray, count: Int = samples8k.size): HashList {
            val out = HashList()
            Fingerprinter(out::add).also {
                it.feed(samples8k, count)
                it.finish()
            }
            return out
        }
    }
}
