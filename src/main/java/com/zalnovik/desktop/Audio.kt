package com.zalnovik.desktop

/** Monotonic milliseconds. */
fun monotonicMs(): Long = System.nanoTime() / 1_000_000L

/** Tail of a window, at most [ms] milliseconds, with the start clock moved to its first sample. */
fun MicWindow.tail(ms: Int): MicWindow {
    // Example: 48000 Hz and 500 ms keep 24000 samples. A tail longer than the window is clamped to
    // it.
    val keep = (sampleRate * ms / 1000).coerceAtMost(pcm.size)
    // Nothing trimmed, so the same instance is returned instead of a copy.
    if (keep == pcm.size) return this
    return MicWindow(
        pcm.copyOfRange(pcm.size - keep, pcm.size),
        sampleRate,
        startClockMs + ((pcm.size - keep) * 1000L / sampleRate),
    )
}
