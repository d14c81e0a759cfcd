package com.calnodor.core

/**
 * Fingerprint one piece of an item, keeping only the hashes whose frame falls
 * in `[keepFrom, keepUntil)` of the item's frame timeline. A fresh
 * [Fingerprinter] per piece keeps pairing state from crossing pieces.
 *
 * [firstSample] is the piece's first sample on the item's 8 kHz timeline.
 * Samples up to the next multiple of 256 are skipped so the piece's frames line
 * up with the item's frame grid.
 */
class PieceFingerprinter(
    firstSample: Long,
    private val keepFrom: Int,
    private val keepUntil: Int,
) {
    /** Kept hashes only, in frame order. */
    val hashes = HashList(initialCapacity = 16_384)
    private val firstFrame: Int
    private var skip: Int
    private val fingerprinter = Fingerprinter { h, frame ->
        val absolute = firstFrame + frame
        if (absolute in keepFrom..<keepUntil) hashes.add(h, absolute)
    }

    init {
        // Example: firstSample 1000 gives skip 24, so the first fed sample lands at 1024 and
        // firstFrame is 4.
        skip = ((256 - firstSample % 256) % 256).toInt()
        firstFrame = ((firstSample + skip) / 256).toInt()
    }

    fun feed(samples: FloatArray, count: Int) {
        // The whole chunk falls inside the skipped prefix; carry the remainder to the next call.
        if (skip >= count) { skip -= count; return }
        if (skip > 0) {
            // Copies only the part after the skip; later calls pass samples through unchanged.
            val rest = samples.copyOfRange(skip, count)
            skip = 0
            fingerprinter.feed(rest, rest.size)
        } else {
            fingerprinter.feed(samples, count)
        }
    }

    /** Call once after the last [feed]: flushes a sub-warmup tail (short clips). */
    fun finish() = fingerprinter.finish()

    companion object {
        const val LEAD_IN_MS = 10_000L
        const val LEAD_OUT_MS = 2_000L

        /** Frame index on the item's timeline for a time in ms (8 kHz, hop 256). */
        fun frameAt(ms: Long): Int =
            (ms * 8000 / 1000 / 256).toInt()
    }
}
