package com.calnodor.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Reference index of a title: every (hash, frame) pair, sorted by hash, so a
 * query hash finds its occurrences by binary search. Matching votes for the
 * query's offset on the title's frame timeline.
 */
class FingerprintIndex private constructor(
    private val hashes: IntArray,
    private val frames: IntArray,
    /** The title's length in STFT frames. */
    private val frameCount: Int,
) {
    /** Best offset over the whole index, or null when no hash agrees. */
    fun match(query: HashList, speedRatio: Double): MatchResult? =
        match(query, speedRatio, Int.MIN_VALUE, Int.MAX_VALUE)

    /**
     * Each query hash at frame t votes, for each reference occurrence at frame r,
     * for offset r - t * speedRatio. Only bins in [fromBin, toBin] are counted.
     */
    fun match(query: HashList, speedRatio: Double, fromBin: Int, toBin: Int): MatchResult? {
        // bin -> (votes, sum of their offsets)
        val votes = HashMap<Int, DoubleArray>()
        for (q in 0 until query.size) {
            // A hash whose rescaled fields leave the hash's ranges is skipped.
            val key = scaled(query.hashes[q], speedRatio)
            if (key < 0) continue
            val shift = query.frames[q] * speedRatio
            // This is the lower bound, so every equal hash after it is visited.
            var i = firstIndexOf(key)
            while (i < hashes.size && hashes[i] == key) {
                val offset = frames[i] - shift
                val bin = offset.roundToInt()
                // The first slot counts votes; the second sums the exact offsets for averaging
                // later.
                if (bin in fromBin..toBin) votes.getOrPut(bin) { DoubleArray(2) }.let { it[0]++; it[1] += offset }
                i++
            }
        }
        if (votes.isEmpty()) return null
        fun count(bin: Int) = votes[bin]?.get(0)?.toInt() ?: 0
        // The grid's phase splits agreeing hashes between two adjacent frames, so a bin's votes
        // take in its stronger neighbour's.
        fun partner(bin: Int) = if (count(bin + 1) > count(bin - 1)) bin + 1 else bin - 1
        fun score(bin: Int) = count(bin) + count(partner(bin))
        var best = 0
        var bestScore = 0
        for (bin in votes.keys) {
            val sc = score(bin)
            // On equal scores the smaller bin wins, so the result does not depend on HashMap
            // order.
            if (sc > bestScore || sc == bestScore && bin < best) { best = bin; bestScore = sc }
        }
        // runner-up: the best bin outside the winner's immediate neighbourhood
        var runnerUp = 0
        // Bins within 2 frames of the winner are its own spread, not a rival. runnerUp stays 0
        // when there is none.
        for (bin in votes.keys) if (abs(bin - best) > 2) runnerUp = maxOf(runnerUp, score(bin))
        val sum = (votes[best]?.get(1) ?: 0.0) + (votes[partner(best)]?.get(1) ?: 0.0)
        // This is the mean exact offset over the winner and its partner. With 3 votes summing 30.6
        // and 1 vote of 10.9, it gives 41.5 / 4 = 10.375. bestScore is at least 1 here.
        return MatchResult(sum / bestScore, bestScore, runnerUp)
    }

    /** Hash as heard at [speedRatio] mapped to the reference's bins and gap; -1 when out of range. */
    private fun scaled(hash: Int, speedRatio: Double): Int {
        if (speedRatio == 1.0) return hash
        // The layout is f1 in bits 14 and up, f2 in bits 6–13 and the gap in bits 0–5. Frequencies
        // shrink and the gap grows by speedRatio.
        val f1 = ((hash ushr 14) / speedRatio).roundToInt()
        val f2 = (((hash ushr 6) and 0xFF) / speedRatio).roundToInt()
        val dt = ((hash and 0x3F) * speedRatio).roundToInt()
        if (f1 > 255 || f2 > 255 || dt !in 1..63) return -1
        return (f1 shl 14) or (f2 shl 6) or dt
    }

    private fun firstIndexOf(key: Int): Int {
        var lo = 0
        var hi = hashes.size
        while (lo < hi) {
            // The unsigned shift keeps the midpoint right even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (hashes[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** Writes the `.cvfp` form: magic, version, frame count, then the pairs. */
    fun writeTo(out: OutputStream) {
        val d = DataOutputStream(out)
        d.writeInt(MAGIC)
        d.writeInt(VERSION)
        d.writeInt(frameCount)
        // The count is followed by all hashes, then all frames; readFrom reads in this same order.
        d.writeInt(hashes.size)
        for (h in hashes) d.writeInt(h)
        for (f in frames) d.writeInt(f)
        d.flush()
    }

    companion object {
        private const val MAGIC = 0x43564650 // "CVFP"
        private const val VERSION = 1

        /** Joins the pieces' pairs, frames already on the title's timeline. */
        fun build(pieces: List<HashList>, frameCount: Int): FingerprintIndex {
            val packed = LongArray(pieces.sumOf { it.size })
            var n = 0
            for (p in pieces) for (i in 0 until p.size) {
                // The hash goes in the high half, so sorting the signed longs orders by signed
                // hash, as firstIndexOf compares. The frame is masked so it cannot disturb the
                // high half.
                packed[n++] = (p.hashes[i].toLong() shl 32) or (p.frames[i].toLong() and 0xFFFFFFFFL)
            }
            packed.sort()
            return FingerprintIndex(
                IntArray(n) { (packed[it] ushr 32).toInt() },
                IntArray(n) { packed[it].toInt() },
                frameCount,
            )
        }

        /** Reads a `.cvfp` stream; anything else throws IOException. */
        fun readFrom(input: InputStream): FingerprintIndex {
            val d = DataInputStream(input)
            if (d.readInt() != MAGIC) throw IOException("Not a fingerprint index")
            val version = d.readInt()
            if (version != VERSION) throw IOException("Unsupported index version $version")
            val frameCount = d.readInt()
            val n = d.readInt()
            // A negative count is rejected before any array is sized from it.
            if (n < 0) throw IOException("Corrupt fingerprint index")
            val hashes = IntArray(n) { d.readInt() }
            val frames = IntArray(n) { d.readInt() }
            return FingerprintIndex(hashes, frames, frameCount)
        }
    }
}
