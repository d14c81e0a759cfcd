/*
 * Holds one immutable snapshot of a playback and sync session; every field has a default, so
 * SessionState() is the idle starting state, and the data class's copy() derives a changed state
 * without altering this one.
 */
package com.zalnovik.desktop

data class SessionState(
    val phase: Phase = Phase.IDLE,
    val titleId: String? = null,
    val titleName: String = "",
    val movieFile: String? = null,
    val manualOffsetMs: Long = 0,
    val latencyMs: Long = 0,
    val lastDriftMs: Long? = null,
    val lastScore: Int = 0,
    val misses: Int = 0,
    val versionDiffers: Boolean = false,
    val message: String = "",
    val filmPositionMs: Long = 0,
    val durationMs: Long = 0,
    val secondsSinceSync: Int? = null,
    val tracks: List<AudioTrack> = emptyList(),
    val trackStream: Int = -1,
    val syncStepMs: Long = 2000,
    val showDebug: Boolean = false,
    val manualMode: Boolean = false,
    val muted: Boolean = false,
    val paused: Boolean = false,
    val locked: Boolean = false,
)
