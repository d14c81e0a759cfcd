package com.calnodor.core

/**
 * One measurement window: the film position heard in the window starting at
 * `windowStartClockMs`, or null when there is none.
 */
data class Measurement(
    val windowStartClockMs: Long,
    val filmPositionMs: Long?,
    val score: Int,
    /** Runner-up score of this window. */
    val nearScore: Int = 0,
    val windowMs: Long = 4_000L,
)
