package com.calnodor.core

/**
 * One measurement window: the film position heard in the window starting at
 * `windowStartClockMs`, or null when there is none.
 */
data class Measurement(
    val windowStartClockMs: Long,
    val filmPositionMs: Long?,
    val score: Int,
    /** Best score in a narrow band around the expected position (0 when none was given). */
    val nearScore: Int = 0,
    val windowMs: Long = 4_000L,
)
