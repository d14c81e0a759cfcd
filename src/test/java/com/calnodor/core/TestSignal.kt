package com.calnodor.core

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random

/** A synthetic film soundtrack: tone chords that change every 300 ms, with noise bursts. */
object TestSignal {
    /**
     * Chord length in seconds.
     */
    private const val SEGMENT = 0.3

    private class Segment(val freqs: DoubleArray, val amps: DoubleArray, val noisy: Boolean)

    /**
     * Segments are cached, so every call sees the same chord at the same film time, whatever the
     * thread.
     */
    private val segments = HashMap<Long, Segment>()

    private fun segment(n: Long) = synchronized(segments) {
        segments.getOrPut(n) {
            // The seed depends only on n, so chords do not depend on the order segments are first
            // asked for.
            val r = Random(n * 7919 + 17)
            Segment(DoubleArray(3) { r.nextDouble(250.0, 3300.0) }, DoubleArray(3) { r.nextDouble(0.05, 0.25) }, r.nextInt(5) == 0)
        }
    }

    /** The signal at [t] seconds of film time; [noise] draws the bursts. */
    fun at(t: Double, noise: Random): Double {
        val n = floor(t / SEGMENT).toLong()
        val seg = segment(n)
        val phase = t / SEGMENT - n
        // The sin² envelope is zero at each segment's edges and peaks mid-segment, so chords fade
        // in and out.
        val envelope = sin(PI * phase).let { it * it }
        var v = 0.0
        for (i in 0 until 3) v += seg.amps[i] * sin(2 * PI * seg.freqs[i] * t)
        // Bursts come from the caller's Random, so the seed changes only the noise, never the
        // tones.
        if (seg.noisy) v += 0.1 * (noise.nextDouble() - 0.5)
        return v * envelope
    }

    /** 16-bit mono PCM of [seconds] from film time [from], heard at [speed] times the film's pace. */
    fun pcm16(rate: Int, from: Double, seconds: Double, speed: Double = 1.0, seed: Int = 1): ShortArray {
        val noise = Random(seed)
        // Each sample moves film time on by speed / rate. The peak is 3 × 0.25 + 0.05 = 0.8, so
        // scaling by 32767 stays within Short.
        return ShortArray((rate * seconds).toInt()) { (at(from + it * speed / rate, noise) * 32767).toInt().toShort() }
    }

    /** The index of the first [seconds] of the signal, fingerprinted at 8 kHz. */
    fun index(seconds: Double): FingerprintIndex {
        val pcm = pcm16(8000, 0.0, seconds)
        // Dividing by 32768 maps samples into [−1, 1).
        val hashes = Fingerprinter.fingerprint(FloatArray(pcm.size) { pcm[it] / 32768f })
        return FingerprintIndex.build(listOf(hashes), PieceFingerprinter.frameAt((seconds * 1000).toLong()))
    }

    fun writeWav(file: File, pcm: ShortArray, rate: Int): File {
        // A 44-byte header. The RIFF size counts everything after its own field: 36 header bytes
        // plus the data.
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVE".toByteArray())
        // PCM format 1, mono, byte rate rate × 2, block align 2, 16 bits per sample.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(pcm.size * 2)
        for (s in pcm) b.putShort(s)
        file.parentFile?.mkdirs()
        file.writeBytes(b.array())
        return file
    }
}
