/*
 * Tests the matching engine against a synthetic soundtrack. It covers WindowMatcher.locate on raw
 * PCM and on precomputed hashes, speed candidates, and FingerprintIndex.match limited to a range
 * of bins. It also covers the index's write and read round trip and the Downsampler's output on
 * the 8 kHz clock. All matching tests share one index of the signal's first 240 s, built lazily
 * the first time a test touches it.
 */
package com.calnodor.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EngineTest {
    companion object {
        /**
         * Spans the 33, 60, 97.3 and 120 s positions searched below; the 1000 s excerpt falls
         * outside it.
         */
        val index by lazy { TestSignal.index(240.0) }
    }

    @Test
    fun `a hall window is found at its film position`() {
        // Seed 5 differs from the index's default seed 1, so the noise bursts in the excerpt do
        // not copy those fingerprinted.
        val pcm = TestSignal.pcm16(16000, 97.3, 4.0, seed = 5)
        val (position, score) = WindowMatcher.locate(index, pcm, pcm.size, 16000)
        assertNotNull(position)
        assertTrue(abs(position!! - 97_300) <= 32, "position $position")
        assertTrue(score >= SyncConfig().minScore, "score $score")

        // A window of sound the film does not hold stays under the floor.
        val other = TestSignal.pcm16(16000, 1000.0, 4.0)
        assertTrue(WindowMatcher.locate(index, other, other.size, 16000).second < SyncConfig().minScore)
    }

    @Test
    fun `a faster hall scores higher at its speed candidate`() {
        // k is about 1.042: the excerpt covers about 4.17 s of film time in 4 s of sound.
        val k = 1 / 0.96
        val pcm = TestSignal.pcm16(16000, 60.0, 4.0, speed = k)
        val hashes = WindowMatcher.fingerprintPcm16(pcm, pcm.size, 16000)
        val atK = WindowMatcher.locate(index, hashes, speedRatio = k)
        val atOne = WindowMatcher.locate(index, hashes, speedRatio = 1.0)
        assertTrue(atK.score > atOne.score, "k ${atK.score} vs 1.0 ${atOne.score}")
        assertTrue(abs(atK.positionMs!! - 60_000) <= 64, "position ${atK.positionMs}")
    }

    @Test
    fun `the narrow pass only sees bins in its range`() {
        val pcm = TestSignal.pcm16(8000, 120.0, 4.0)
        val hashes = WindowMatcher.fingerprintPcm16(pcm, pcm.size, 8000)
        // The test takes a bin as 32 ms of film time: 120 000 / 32 = 3750, so the first search
        // spans bins 3745 to 3755 and the second 3850 to 3950, past the excerpt.
        val bin = Math.round(120_000 / 32.0).toInt()
        assertTrue(index.match(hashes, 1.0, bin - 5, bin + 5)!!.score >= SyncConfig().minScore)
        val away = index.match(hashes, 1.0, bin + 100, bin + 200)
        // A range with no hit may give null, counted here as score 0.
        assertTrue((away?.score ?: 0) < 5)
        // The narrow score is reported beside the global one.
        val near = WindowMatcher.locate(index, hashes, expectedPositionMs = 120_000)
        assertEquals(near.score, near.nearScore)
        assertTrue(WindowMatcher.locate(index, hashes, expectedPositionMs = 200_000).nearScore < SyncConfig().minScore)
    }

    @Test
    fun `an index written and read back matches the same`() {
        val bytes = ByteArrayOutputStream().also { index.writeTo(it) }.toByteArray()
        val back = FingerprintIndex.readFrom(ByteArrayInputStream(bytes))
        val pcm = TestSignal.pcm16(8000, 33.0, 4.0)
        val hashes = WindowMatcher.fingerprintPcm16(pcm, pcm.size, 8000)
        assertEquals(index.match(hashes, 1.0), back.match(hashes, 1.0))
        // Bytes that are not an index and an index cut to its first 20 bytes must both fail with
        // IOException.
        assertThrows<IOException> { FingerprintIndex.readFrom(ByteArrayInputStream("not an index".toByteArray())) }
        assertThrows<IOException> { FingerprintIndex.readFrom(ByteArrayInputStream(bytes.copyOf(20))) }
        assertNull(index.match(HashList(), 1.0))
    }

    /**
     * Feeds the mono PCM in pieces of at most chunk samples and gathers, in order, every sample
     * the Downsampler hands to its callback.
     */
    private fun downsample(rate: Int, pcm: ShortArray, chunk: Int): FloatArray {
        val out = ArrayList<Float>()
        val d = Downsampler(rate) { s, n -> for (i in 0 until n) out.add(s[i]) }
        var i = 0
        while (i < pcm.size) {
            val n = minOf(chunk, pcm.size - i)
            d.feedPcm16(pcm.copyOfRange(i, i + n), n, 1)
            i += n
        }
        return out.toFloatArray()
    }

    @Test
    fun `the downsampler gives the same in chunks, on the 8 kHz clock`() {
        for (rate in listOf(44_100, 48_000)) {
            val pcm = ShortArray(rate * 2) { (16000 * sin(2 * PI * 440 * it / rate)).toInt().toShort() }
            val whole = downsample(rate, pcm, pcm.size)
            // 1001 divides neither rate, so chunk edges fall at arbitrary points of the filter;
            // the output must still equal the one-piece run exactly.
            assertArrayEquals(whole, downsample(rate, pcm, 1001))
            // Two seconds give nearly 16000 samples: only the filter's look-ahead is held back.
            assertTrue(whole.size in 15_950..16_000, "$rate: ${whole.size}")
            // Sample j stands at input j * rate / 8000.
            for (j in 100 until whole.size step 997) {
                // The tone's amplitude after scaling is 16000 / 32768, about 0.49, checked within
                // 0.01 at every 997th output sample.
                assertEquals(16000 / 32768.0 * sin(2 * PI * 440 * j / 8000), whole[j].toDouble(), 0.01, "$rate at $j")
            }
        }
        // Stereo is mixed to mono.
        val out = ArrayList<Float>()
        Downsampler(8000) { s, n -> for (i in 0 until n) out.add(s[i]) }
            .feedPcm16(shortArrayOf(16384, 0, -16384, -16384), 4, 2)
        assertEquals(listOf(0.25f, -0.5f), out)
    }
}
