package com.calnodor.core

/** What the sync loop should do with the latest measurement. */
sealed interface SyncDecision {
    /** Match too weak or missing. */
    data class NoMatch(val consecutiveMisses: Int) : SyncDecision

    /** A lock exists but is not yet confirmed. */
    data class Unconfirmed(val filmClockMs: Long) : SyncDecision

    /** Positions within tolerance; nothing to do. */
    data class InSync(val driftMs: Long) : SyncDecision

    /** Small drift — close it gradually at [speed] for [durationMs] of playback. */
    data class Nudge(val driftMs: Long, val speed: Double, val durationMs: Long) : SyncDecision

    /** Position to seek the player to. */
    data class Seek(
        val filmClockMs: Long,
        val driftMs: Long,
        val initialLock: Boolean,
        /** A large jump: different internal version/cut, not drift. */
        val versionJump: Boolean,
    ) : SyncDecision
}
