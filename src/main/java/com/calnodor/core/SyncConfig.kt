package com.calnodor.core

/** Tuning knobs for the lip-sync loop, in one place. */
data class SyncConfig(
    /** Minimum confidence score for a window to count as a lock (short windows). */
    val minScore: Int = 14,
    /** Two locks within this many ms agree on the same film time. */
    val agreementMs: Long = 100,
    /** Drift within this band is ignored. */
    val toleranceMs: Long = 60,
    /** Drift up to this band is corrected by nudging playback speed. */
    val maxNudgeMs: Long = 1000,
    /** Accepted captures scoring at least this are trusted in one shot. */
    val trustScore: Int = 28,
    /** Speed-nudge bounds; the nudge closes the gap over ~3 s of playback. */
    val minNudgeRate: Double = 0.02,
    val maxNudgeRate: Double = 0.05,
    /** A recognized jump at least this large is flagged as a version change. */
    val versionJumpMs: Long = 5000,
    /** Agreeing far locks, within the lookback, needed to trust a seek, so a
     *  single far frame cannot steer playback. */
    val farJumpConfirmations: Int = 3,
    /** The trailing measurements (across misses) that the far-jump proof draws on. */
    val farJumpLookback: Int = 5,
    /** Score floor for windows longer than 4 s. Short windows keep [minScore]. */
    val longWindowMinScore: Int = 48,
)
