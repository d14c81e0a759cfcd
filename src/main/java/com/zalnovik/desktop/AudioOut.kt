/*
 * Defines an audio output backend with byte writes and playback-position queries, plus shared rate
 * and channel-count constants.
 */
package com.zalnovik.desktop

/** Audio output backend abstraction. */
interface AudioOut {
    fun available(): Int
    fun write(bytes: ByteArray, off: Int, len: Int)
    fun framePosition(): Long
    fun start()
    fun stop()
    fun flush()
    fun close()

    companion object {
        const val RATE = 48000
        const val CHANNELS = 2
    }
}
