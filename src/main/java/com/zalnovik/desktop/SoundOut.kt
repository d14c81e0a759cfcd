/*
 * Plays PCM through a javax.sound SourceDataLine behind the AudioOut interface, opened on the
 * chosen device's mixer or the system default. Sizes and positions are reported in frames, not
 * bytes.
 */
package com.zalnovik.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.SourceDataLine

class SoundOut @Throws(LineUnavailableException::class) constructor(
    device: String = Library.outputDevice,
) : AudioOut {
    /**
     * Signed 16-bit little-endian PCM at AudioOut.RATE with AudioOut.CHANNELS channels.
     */
    private val format = AudioFormat(AudioOut.RATE.toFloat(), 16, AudioOut.CHANNELS, true, false)
    private val line: SourceDataLine

    init {
        val info = DataLine.Info(SourceDataLine::class.java, format)
        // When Devices.mixer gives null, the system default line is used; a line that cannot be
        // obtained throws LineUnavailableException from the constructor.
        line = (Devices.mixer(device)?.getLine(info) ?: AudioSystem.getLine(info)) as SourceDataLine
        // Opens in the 48 kHz s16 stereo format the player writes, with a 38400-byte buffer:
        // 38400 / 4 bytes per frame = 9600 frames, 200 ms at 48 kHz.
        line.open(format, 38400)
    }

    /**
     * Converts free bytes to frames at 4 bytes per frame, so 4000 free bytes report as 1000
     * frames.
     */
    override fun available(): Int = line.available() / 4

    override fun write(bytes: ByteArray, off: Int, len: Int) {
        line.write(bytes, off, len)
    }

    /**
     * Counts frames played since the line opened, as a long.
     */
    override fun framePosition(): Long = line.longFramePosition

    override fun start() = line.start()

    override fun stop() = line.stop()

    override fun flush() = line.flush()

    override fun close() = line.close()
}
