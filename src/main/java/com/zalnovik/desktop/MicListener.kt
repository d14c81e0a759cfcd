/*
 * Turns an input device, or a WAV file in the companion, into a cold flow of MicWindow values. The
 * live path reads 100 ms chunks into a ring buffer sized to maxWindowMs. It emits a window once
 * windowMs of audio has arrived, then again every stepMs after that. Windows grow until they reach
 * maxWindowMs. Each window carries the clock time of its first sample. Both flows run on
 * Dispatchers.IO, and each collection opens its own source.
 */
package com.zalnovik.desktop

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.TargetDataLine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Captures the selected input device (a microphone or a loopback source) and
 * emits rolling PCM windows.
 */
class MicListener(
    private val device: String = Library.inputDevice,
    private val windowMs: Int = Session.SHORT_WINDOW_MS,
    private val stepMs: Int = 2_000,
    private val maxWindowMs: Int = Session.LONG_WINDOW_MS,
) {

    fun windows(): Flow<MicWindow> = flow {
        val line = open()
        val sampleRate = line.format.sampleRate.toInt()
        // Converts ms settings to sample counts; at 16 kHz a 2_000 ms step is 32_000 samples, and
        // a chunk is 1_600 samples (3_200 bytes).
        val windowSamples = sampleRate * windowMs / 1000
        val maxSamples = sampleRate * maxWindowMs / 1000
        val stepSamples = sampleRate * stepMs / 1000
        val chunkSamples = sampleRate / 10 // 100 ms reads
        val bytes = ByteArray(chunkSamples * 2)
        val buffer = ShortArray(maxSamples)
        var total = 0L // absolute samples read
        var sentAt = 0L
        try {
            line.start()
            while (true) {
                // line.read blocks and does not observe cancellation, so the check is made once
                // per chunk.
                currentCoroutineContext().ensureActive()
                val n = line.read(bytes, 0, bytes.size) / 2
                val readAt = monotonicMs() // clock when the chunk's last sample left the driver
                // A zero or negative read count is treated as a dead device and ends the flow with
                // an error.
                if (n <= 0) throw IllegalStateException(L("err_mic_died", n))
                for (i in 0 until n) {
                    // Builds each little-endian sample from the signed high byte and the masked
                    // low byte. The slot is the absolute sample count modulo maxSamples.
                    buffer[((total + i) % maxSamples).toInt()] = (bytes[2 * i + 1].toInt() shl 8 or (bytes[2 * i].toInt() and 0xFF)).toShort()
                }
                total += n
                // The first emission waits for windowSamples, and later ones wait for stepSamples
                // beyond the last emission. Because reads come in 100 ms chunks, an emission
                // happens on the first chunk that crosses the threshold.
                if (total < windowSamples || total - sentAt < stepSamples) continue
                sentAt = total
                // Before the ring fills, the window holds everything read so far; after that it
                // holds the last maxSamples.
                val count = min(total, maxSamples.toLong()).toInt()
                // Copies oldest-first, starting at absolute index total-count.
                val window = ShortArray(count) { i -> buffer[((total - count + i) % maxSamples).toInt()] }
                // The start clock is set back from the read time by the window's length; 32_000
                // samples at 16 kHz is 2_000 ms.
                emit(MicWindow(window, sampleRate, readAt - count * 1000L / sampleRate))
            }
        } finally {
            // Runs on cancellation or error as well, so the device is released whenever collection
            // ends.
            line.stop()
            line.close()
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Tries 16, 48, then 44.1 kHz mono 16-bit and returns the first line that opens.
     */
    private fun open(): TargetDataLine {
        val mixer = Devices.mixer(device)
        val rates = listOf(16_000f, 48_000f, 44_100f)
        for (rate in rates) {
            val format = AudioFormat(rate, 16, 1, true, false)
            val info = DataLine.Info(TargetDataLine::class.java, format)
            try {
                // With no mixer from Devices, it falls back to AudioSystem's default line.
                val line = (mixer?.getLine(info) ?: AudioSystem.getLine(info)) as TargetDataLine
                // The buffer holds four 100 ms chunks in bytes; at 16 kHz that is 12_800.
                line.open(format, rate.toInt() / 10 * 2 * 4)
                return line
            } catch (e: Exception) {} // try the next rate
        }
        throw IllegalStateException(L("err_mic_init"))
    }

    companion object {
        /**
         * Replays a 16-bit PCM WAV as live-paced windows instead of opening a
         * microphone.
         */
        fun windowsFromWav(
            path: String,
            windowMs: Int = Session.SHORT_WINDOW_MS,
            stepMs: Int = 2_000,
            maxWindowMs: Int = Session.LONG_WINDOW_MS,
        ): Flow<MicWindow> = flow {
            val bytes = File(path).readBytes()
            // Skips "RIFF", the size field and "WAVE".
            var pos = 12 // skip the RIFF/WAVE header
            var pcm: ShortArray? = null
            var sampleRate = 0
            while (pos + 8 <= bytes.size && pcm == null) {
                val id = String(bytes, pos, 4, Charsets.US_ASCII)
                val length = ByteBuffer.wrap(bytes, pos + 4, 4)
                    .order(ByteOrder.LITTLE_ENDIAN).int
                if (id == "fmt ") {
                    // The sample rate is 12 bytes into the chunk: 8 bytes of chunk header plus the
                    // format and channel fields.
                    sampleRate = ByteBuffer.wrap(bytes, pos + 12, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).int
                }
                if (id == "data") {
                    // The count is clamped to the bytes actually present, so a truncated file
                    // still yields its samples.
                    val count = minOf(length, bytes.size - pos - 8) / 2
                    val buf = ByteBuffer.wrap(bytes, pos + 8, count * 2)
                        .order(ByteOrder.LITTLE_ENDIAN)
                    pcm = ShortArray(count) { buf.short }
                } else {
                    // An odd length gets a pad byte; length 17 advances 26.
                    pos += 8 + length + (length and 1) // chunks are word-aligned
                }
            }
            val data = pcm ?: throw IllegalStateException("Not a WAV: $path")
            val maxSamples = sampleRate * maxWindowMs / 1000
            val stepSamples = sampleRate * stepMs / 1000
            // Replay at the file's natural rate: windows become visible on the same
            // schedule a live mic would deliver them.
            val sourceStartMs = monotonicMs()
            // The first window ends at windowMs, matching the live threshold.
            var endSample = sampleRate * windowMs / 1000
            while (endSample <= data.size) {
                val dueMs = sourceStartMs + endSample * 1000L / sampleRate
                // Waits until the sample would have arrived live; if replay is behind, it does not
                // wait.
                delay(max(dueMs - monotonicMs(), 0))
                // The window start is clamped to at most maxSamples back.
                val start = max(0, endSample - maxSamples)
                emit(MicWindow(data.copyOfRange(start, endSample), sampleRate, dueMs - (endSample - start) * 1000L / sampleRate))
                endSample += stepSamples
            }
        }.flowOn(Dispatchers.IO)
    }
}
