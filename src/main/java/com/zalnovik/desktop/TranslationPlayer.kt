package com.zalnovik.desktop

import java.io.File
import java.nio.ShortBuffer
import java.util.Locale
import kotlin.math.abs
import org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16
import org.bytedeco.javacv.FFmpegFrameFilter
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.FrameGrabber

/**
 * Audio player. Decodes the selected audio stream of a file on its own thread,
 * optionally through a speed/pitch filter, and writes it to [out]. [positionMs]
 * exports the media position of the audio the output device has played.
 *
 * Clock model: every time a batch of decoded audio is written we record a
 * segment (where in line-frames it went, its media time and its rate).
 * Playback position is found from how many frames the output device has
 * actually *played*.
 */
class TranslationPlayer(private val out: AudioOut) {

    private class Segment(val lineFrame: Long, val mediaUs: Double, val usPerFrame: Double)

    private val lock = Any()

    // Desired state (guarded by lock).
    private var file: File? = null
    private var stream: Int = -1
    private var speed: Double = 1.0
    private var pitch: Double = 1.0

    // Owned by player thread.
    private var grabber: FFmpegFrameGrabber? = null
    private var filter: FFmpegFrameFilter? = null
    private var filterSpec = ""
    private var nextMediaUs = 0.0
    private var lineWritten = 0L
    private val segments = ArrayDeque<Segment>()
    private var pendingSeekUs: Long? = null
    private var reopen = false
    private var anchorUs = 0L

    // Pending decoded audio (may hold the tail of a batch the line hasn't taken).
    private var pending = ByteArray(0)
    private var pendingOff = 0
    private var pendingLen = 0

    @Volatile var isPlaying: Boolean = false; private set
    @Volatile private var muted = false
    @Volatile private var alive = true
    @Volatile var error: Throwable? = null; private set

    private val thread = Thread(::loop, "zalnovik-player").apply { isDaemon = true }

    fun prepare(file: File, stream: Int) {
        synchronized(lock) {
            this.file = file
            this.stream = stream
            reopen = true
            pendingSeekUs = 0L
        }
        // A Thread can only be started once; later prepare calls only update the requested state.
        if (!thread.isAlive) thread.start()
    }

    fun play() {
        isPlaying = true
        out.start()
    }

    fun pause() {
        isPlaying = false
        out.stop()
    }

    fun setMuted(m: Boolean) {
        muted = m
    }

    fun seekTo(ms: Long) {
        synchronized(lock) { pendingSeekUs = ms.coerceAtLeast(0) * 1000 }
    }

    fun selectAudio(stream: Int) {
        synchronized(lock) {
            this.stream = stream
            reopen = true
            // Resumes the new stream at the current position; positionMs is read inside the same
            // lock, which works because the JVM lock is reentrant.
            pendingSeekUs = positionMs * 1000
        }
    }

    fun setSpeed(speed: Float, pitch: Float) {
        synchronized(lock) {
            this.speed = speed.toDouble()
            this.pitch = pitch.toDouble()
            // Segments recorded before this change keep their own rate.
        }
    }

    /** Current media position, derived from the frames the output device has played. */
    val positionMs: Long
        get() {
            synchronized(lock) {
                // While a seek is still waiting, report its target so the position does not jump
                // back to the old place.
                pendingSeekUs?.let { return it / 1000 }
                val played = out.framePosition()
                // Takes the newest segment the device has reached; before any has been reached,
                // the oldest one is extrapolated backwards.
                val seg = segments.lastOrNull { it.lineFrame <= played } ?: segments.firstOrNull()
                    ?: return anchorUs / 1000
                // Position is the segment's media time plus frames played since it started times
                // its rate. Example: mediaUs 2,000,000, 4,800 frames past it at 20.833 us per
                // frame gives about 2,100 ms.
                return Math.round((seg.mediaUs + (played - seg.lineFrame) * seg.usPerFrame) / 1000)
            }
        }

    fun release() {
        alive = false
        isPlaying = false
        // Waits at most one second, so a decode that is stuck cannot block release.
        thread.join(1000)
        out.close()
    }

    private fun loop() {
        try {
            while (alive) {
                synchronized(lock) { applyCommands() }

                if (pendingLen > 0) {
                    // Nothing new is decoded until the previous batch is fully written, so pending
                    // is never overwritten while bytes remain.
                    if (!drain()) Thread.sleep(5)   // buffer full: re-check soon
                    continue
                }
                if (!isPlaying) { Thread.sleep(10); continue }

                val g = synchronized(lock) { grabber } ?: run {
                    Thread.sleep(10); continue
                }
                // Decoding runs outside the lock so position queries and commands do not wait on
                // FFmpeg.
                val frame = g.grabSamples()
                if (frame == null) {
                    // Nothing decoded (e.g. end of stream): keep the thread alive.
                    Thread.sleep(20)
                    continue
                }
                synchronized(lock) { process(frame) }
            }
        } catch (t: Throwable) {
            error = t
        } finally {
            synchronized(lock) {
                filter?.close(); grabber?.close()
            }
        }
    }

    /** Runs on the player thread. Applies pending seek/speed/stream changes. */
    private fun applyCommands() {
        val f = file ?: return
        if (reopen) {
            reopen = false
            closeFilter()
            grabber?.close()
            grabber = FFmpegFrameGrabber(f).apply {
                if (stream >= 0) audioStream = stream
                sampleMode = FrameGrabber.SampleMode.SHORT
                sampleRate = AudioOut.RATE
                audioChannels = AudioOut.CHANNELS
                start()
            }
        }
        pendingSeekUs?.let { us ->
            pendingSeekUs = null
            grabber?.setAudioTimestamp(us)
            closeFilter()
            // Audio still queued from before the seek is discarded, and the clock restarts from
            // the device's current frame.
            out.flush()
            pendingLen = 0
            segments.clear()
            anchorUs = us
            // The device frame counter keeps running across flushes, so new segments are anchored
            // to its present value.
            lineWritten = out.framePosition()
            nextMediaUs = us.toDouble()
            skipUntilUs = us
            skipFirstFrame = us > 0
        }
        val spec = filterSpec()
        if (spec != filterSpec) {
            // A rebuilt chain starts from the next decoded frame, so audio already buffered in the
            // old chain is dropped.
            closeFilter()   // new chain built lazily on next frame
            filterSpec = spec
        }
    }

    private fun filterSpec(): String {
        if (abs(speed - 1.0) < 1e-4 && abs(pitch - 1.0) < 1e-4) return ""
        val parts = ArrayList<String>()
        // Pitch: resample at a scaled rate, then rate-correct.
        if (abs(pitch - 1.0) >= 1e-4) {
            parts += "asetrate=${Math.round(AudioOut.RATE * pitch)},aresample=${AudioOut.RATE}"
        }
        // asetrate already speeds playback up by the pitch factor, so atempo only supplies the
        // rest. Example: speed 1.5, pitch 1.2 gives atempo 1.25.
        val tempo = speed / pitch
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        if (abs(tempo - 1.0) >= 1e-4) parts += "atempo=%.5f".format(Locale.ROOT, tempo)
        parts += "aformat=sample_fmts=s16:channel_layouts=stereo"
        return parts.joinToString(",")
    }

    private fun closeFilter() {
        filter?.close()
        filter = null
    }

    private var skipFirstFrame = false
    private var skipUntilUs = 0L

    private fun process(frame: Frame) {
        val buf = frame.samples?.getOrNull(0) as? ShortBuffer ?: return
        if (skipFirstFrame) { skipFirstFrame = false; return }   // first frame after a seek is dropped

        var shorts = ShortArray(buf.remaining()).also { buf.get(it) }
        // Drop the samples that lie before the seek target.
        var ts = frame.timestamp
        if (ts < skipUntilUs) {
            // Converts the microseconds before the target into stereo frames, then into shorts. 10
            // ms at 48 kHz is 480 frames, so 960 shorts.
            val drop = ((skipUntilUs - ts) * AudioOut.RATE / 1_000_000).toInt() * AudioOut.CHANNELS
            // The whole frame lies before the target, so nothing of it is played.
            if (drop >= shorts.size) return
            shorts = shorts.copyOfRange(drop, shorts.size)
            ts = skipUntilUs
        }
        skipUntilUs = 0

        if (filterSpec.isEmpty()) {
            // Without a filter the media time is taken straight from each frame's timestamp, so
            // decoder gaps do not build up drift.
            nextMediaUs = ts.toDouble()
            emit(shorts, shorts.size, 1_000_000.0 / AudioOut.RATE)
            return
        }

        val f = filter ?: FFmpegFrameFilter(filterSpec, AudioOut.CHANNELS).apply {
            sampleRate = AudioOut.RATE
            sampleFormat = AV_SAMPLE_FMT_S16   // interleaved
            start()
        }.also { filter = it; nextMediaUs = ts.toDouble() }

        f.pushSamples(0, AudioOut.CHANNELS, AudioOut.RATE, AV_SAMPLE_FMT_S16, ShortBuffer.wrap(shorts))
        while (true) {
            val pulled = f.pullSamples() ?: break   // no more output for now
            val ob = pulled.samples?.getOrNull(0) as? ShortBuffer ?: break
            val n = ob.remaining()
            val arr = ShortArray(n).also { ob.get(it) }
            // Output of the filter covers speed times more media per frame. At speed 2 each frame
            // stands for about 41.67 us of media.
            emit(arr, n, speed * 1_000_000.0 / AudioOut.RATE)
        }
    }

    /** Converts interleaved stereo samples to s16le and queues them; records the clock segment. */
    private fun emit(samples: ShortArray, count: Int, usPerFrame: Double) {
        val frames = count / 2
        if (frames == 0) return
        segments.addLast(Segment(lineWritten, nextMediaUs, usPerFrame))
        // Keep only what the playhead can still be within.
        val played = out.framePosition()
        // At least two segments are kept, and the first is dropped only once the next one has
        // started playing, so the playhead always stays inside a kept segment.
        while (segments.size > 2 && segments[1].lineFrame <= played) segments.removeFirst()
        lineWritten += frames
        nextMediaUs += frames * usPerFrame

        val bytes = frames * 4
        // Appended after what is still pending: one filter push can give several batches.
        if (pendingLen == 0) pendingOff = 0
        val end = pendingOff + pendingLen
        if (pending.size < end + bytes) pending = pending.copyOf(end + bytes)
        // Mute is applied as the batch is queued, so a batch already queued still plays at the
        // gain in force when it was written.
        val gain = if (muted) 0 else 1
        var i = 0
        while (i < frames * 2) {
            val s = samples[i] * gain     // gain 0/1 so mute outputs digital silence
            // Little-endian: the low byte comes first, then the high byte.
            pending[end + i * 2] = s.toByte()
            pending[end + i * 2 + 1] = (s shr 8).toByte()
            i++
        }
        pendingLen += bytes
    }

    /** Writes as much pending audio as the device takes now. Returns whether progress was made. */
    private fun drain(): Boolean {
        val frames = out.available()
        // Each stereo s16 frame is 4 bytes.
        val maxBytes = frames * 4
        val n = minOf(maxBytes, pendingLen)
        if (n <= 0) return false
        out.write(pending, pendingOff, n)
        pendingOff += n
        pendingLen -= n
        return true
    }
}
