package com.zalnovik.desktop

/**
 * Null-output AudioOut: plays nothing but keeps a real clock by advancing a
 * frame position at wall-clock rate once "started", so runs without an audio
 * device still get a playhead that moves.
 */
class NullOut : AudioOut {
    private val buffer = 9600 // pretend-ring size (frames)
    private var written = 0L
    private var played = 0L
    private var runningSince: Long? = null // nanoTime up to which frames have been counted; null while stopped

    @Synchronized
    private fun advance() {
        val since = runningSince ?: return
        val now = System.nanoTime()
        // Frames elapsed at a fixed 48 kHz. Example: 0.5 s gives 24_000 frames.
        val frames = (now - since) * AudioOut.RATE / 1_000_000_000
        if (frames > 0) {
            // The playhead never passes what was written, so an underrun holds position.
            played = minOf(written, played + frames)
            // Advances the base only by whole frames' worth of time, so fractional remainders are
            // not lost.
            runningSince = since + frames * 1_000_000_000 / AudioOut.RATE
        }
    }

    @Synchronized
    override fun available(): Int {
        advance()
        return (buffer - (written - played)).toInt().coerceAtLeast(0)
    }

    @Synchronized
    override fun write(bytes: ByteArray, off: Int, len: Int) {
        // Four bytes per frame.
        written += len / 4
    }

    @Synchronized
    override fun framePosition(): Long {
        advance()
        return played
    }

    @Synchronized
    override fun start() {
        if (runningSince == null) runningSince = System.nanoTime()
    }

    @Synchronized
    override fun stop() {
        advance()
        runningSince = null
    }

    @Synchronized
    override fun flush() {
        advance()
        // Discards unplayed frames; the position stays where it was.
        written = played
    }

    override fun close() {}
}
