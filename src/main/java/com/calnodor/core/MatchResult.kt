package com.calnodor.core

/**
 * Result of a match: the offset in STFT frames (hops of 256 samples at 8 kHz,
 * 32 ms each), its score and the runner-up score.
 */
data class MatchResult(
    val offsetFrames: Double,
    val score: Int,
    val runnerUp: Int,
) {
    /** Film time in milliseconds, rounded. */
    val positionMs: Long get() = Math.round(offsetFrames * (1000.0 / 31.25))
}
