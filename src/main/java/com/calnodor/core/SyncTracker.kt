package com.calnodor.core

import kotlin.math.abs
import kotlin.math.sign

/**
 * Turns a stream of fingerprint measurements into [SyncDecision]s.
 *
 * A lock is trusted only after a stable two-sample agreement, or when a
 * single window scores high enough. Drift inside a tolerance band is
 * ignored, small drift is closed with a gentle speed nudge, and larger
 * drift becomes a seek.
 *
 * A far jump is accepted only once several recent locks agree on the same
 * film time with no recent near-in-time lock contradicting them; a single
 * far frame never triggers a seek.
 */
class SyncTracker(private val config: SyncConfig = SyncConfig()) {

    private var lastFilmClock: Long? = null
    private var misses = 0

    // Trailing measurements across misses, for the far-jump proof.
    private val recentClocks = ArrayDeque<Long?>()
    private val recentNear = ArrayDeque<Int>()

    fun onMeasurement(m: Measurement, playerFilmClockMs: Long?): SyncDecision {
        // Windows longer than 4 s use the higher score floor.
        val minScore = if (m.windowMs > 4_000) config.longWindowMinScore else config.minScore
        val filmClock = m.filmPositionMs
            ?.takeIf { m.score >= minScore }
            ?.minus(m.windowStartClockMs)

        // Recorded before the miss check so both deques advance together, one entry per
        // measurement.
        remember(recentNear, m.nearScore)

        if (filmClock == null) {
            // A miss breaks the agreement chain; confirmation needs two consecutive locks.
            lastFilmClock = null
            // A null entry keeps misses in the lookback, so misses push older far locks out.
            remember(recentClocks, null)
            misses++
            return SyncDecision.NoMatch(misses)
        }
        misses = 0

        val previous = lastFilmClock
        // This only compares with the previous lock, never with older ones.
        val confirmed = previous != null && abs(previous - filmClock) <= config.agreementMs
        lastFilmClock = filmClock
        remember(recentClocks, filmClock)

        // Player position unknown: seek only on a confirmed lock.
        if (playerFilmClockMs == null) {
            return if (confirmed) SyncDecision.Seek(filmClock, 0, initialLock = true, versionJump = false)
            else SyncDecision.Unconfirmed(filmClock)
        }

        val drift = filmClock - playerFilmClockMs
        val magnitude = abs(drift)
        // Trusted: two agreeing locks, or one with a high enough score.
        val trusted = confirmed || m.score >= config.trustScore

        return when {
            trusted && magnitude <= config.toleranceMs -> SyncDecision.InSync(drift)
            trusted && magnitude <= config.maxNudgeMs -> nudge(drift)
            else -> {
                // This count includes the current lock, already remembered above, so three
                // confirmations means this lock plus two earlier agreeing ones within the
                // lookback.
                val agreeing = recentClocks.count { c ->
                    c != null && abs(c - filmClock) <= config.agreementMs
                }
                // A near lock counts as contradicting only at or above the larger of trustScore
                // and half this score; a score of 80 needs a near score of 40.
                val stillHere = recentNear.any { it >= maxOf(config.trustScore, m.score / 2) }
                // Proof by breadth: several far locks agreeing with no recent
                // near-in-time lock contradicting. A lone frame never is.
                val farJumpProven = agreeing >= config.farJumpConfirmations && !stillHere
                if (farJumpProven) {
                    SyncDecision.Seek(filmClock, drift, initialLock = false, versionJump = magnitude >= config.versionJumpMs)
                } else {
                    SyncDecision.Unconfirmed(filmClock)
                }
            }
        }
    }

    /** Forget position tracking; keep nothing stale. */
    fun reset() {
        lastFilmClock = null
        misses = 0
        recentClocks.clear()
        recentNear.clear()
    }

    private fun <T> remember(list: ArrayDeque<T>, value: T) {
        list.addLast(value)
        // Both deques hold at most farJumpLookback entries.
        while (list.size > config.farJumpLookback) list.removeFirst()
    }

    /** Gentle catch-up: the speed delta (± rate) that closes the gap over ~3 s. */
    private fun nudge(drift: Long): SyncDecision.Nudge {
        val rate = (abs(drift) / 3000.0).coerceIn(config.minNudgeRate, config.maxNudgeRate)
        // Zero drift never reaches here, because the tolerance band catches it first.
        val speed = 1.0 + sign(drift.toDouble()) * rate
        // Drift 300 ms gives a rate of 0.1, clamped to 0.05, so 6000 ms. Drift 90 ms gives 0.03
        // and 3000 ms.
        val durationMs = Math.round(abs(drift) / rate) // gap / Δspeed
        return SyncDecision.Nudge(drift, speed, durationMs)
    }
}
