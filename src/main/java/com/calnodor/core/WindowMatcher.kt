package com.calnodor.core

/**
 * Sync-matching entry points: an optional narrow-band pass around an expected
 * position, then a search over the whole index.
 */
object WindowMatcher {
    /** Candidate speed ratios. */
    val SPEED_CANDIDATES: List<Double> = listOf(1.0, 0.96, 1.0 / 0.96)

    /**
     * Half-width of the narrow-band pass around an expected position; 2000 ms rounds to 63 bins of
     * 32 ms on each side.
     */
    const val LOCAL_SEARCH_MS = 2000L

    /** Matching inputs for a mono 16-bit window. */
    fun fingerprintPcm16(pcm: ShortArray, count: Int, sampleRate: Int): HashList {
        val hashes = HashList()
        // Hashes are collected in the order the fingerprinter emits them, each with its own time.
        val fp = Fingerprinter { h, t -> hashes.add(h, t) }
        val ds = Downsampler(sampleRate, onSamples = { b, n -> fp.feed(b, n) })
        ds.feedPcm16(pcm, count, 1)
        // Flushes hashes still pending after the last fed samples; without it the end of the
        // window would be lost.
        fp.finish()
        return hashes
    }

    /** @param nearScore best match score in a narrow band around the expected position (0 if none was given) */
    data class Located(val positionMs: Long?, val score: Int, val nearScore: Int)

    /**
     * The narrow-band score is reported alongside the global result, so a caller can compare the
     * two; the global pass always runs.
     */
    fun locate(index: FingerprintIndex, hashes: HashList, expectedPositionMs: Long? = null, speedRatio: Double = 1.0): Located {
        var near = 0
        if (expectedPositionMs != null) {
            // Positions are in 32 ms bins; search LOCAL_SEARCH_MS worth of bins on each side.
            val expBin = Math.round(expectedPositionMs / 32.0).toInt()
            val half = Math.round(LOCAL_SEARCH_MS / 32.0).toInt()
            index.match(hashes, speedRatio, expBin - half, expBin + half)?.let { near = it.score }
        }
        val global = index.match(hashes, speedRatio)
        return Located(global?.positionMs, global?.score ?: 0, near)
    }

    /** Returns Pair(positionMs, score). */
    fun locate(index: FingerprintIndex, pcm: ShortArray, count: Int, sampleRate: Int): Pair<Long?, Int> {
        val r = locate(index, fingerprintPcm16(pcm, count, sampleRate))
        return r.positionMs to r.score
    }
}
