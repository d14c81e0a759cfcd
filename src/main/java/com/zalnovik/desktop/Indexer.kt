package com.zalnovik.desktop

import com.calnodor.core.Downsampler
import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.calnodor.core.PieceFingerprinter

import java.io.File
import java.io.IOException
import java.nio.ShortBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FrameGrabber

/**
 * Builds title fingerprint indexes in the background. A title is split into
 * pieces that are fingerprinted in parallel, one FFmpeg decoder per worker.
 * Each piece decodes a lead-in before its own slice and keeps only the frames
 * of its slice. While a build runs, [latest] serves a snapshot of the pieces
 * finished so far, rebuilt at most every SNAPSHOT_EVERY_MS once one exists.
 */
object Indexer {
    class Piece(val number: Int, val startMs: Long, val endMs: Long, val last: Boolean)

    private const val SNAPSHOT_EVERY_MS = 10_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val running = ConcurrentHashMap<String, Running>()

    private class Running {
        var job: Job? = null
        @Volatile var frameCount = 0
        val done = ConcurrentHashMap<Int, HashList>()
        // rebuilt at most every SNAPSHOT_EVERY_MS once it exists
        var snapshot: FingerprintIndex? = null
        var snapshotPieces = 0
        var snapshotAt = 0L
    }

    private val _progress = MutableStateFlow<Map<String, IndexProgress>>(emptyMap())
    val progress: StateFlow<Map<String, IndexProgress>> = _progress

    /**
     * Leaves one processor free and never uses fewer than 1 or more than 4 decoders.
     */
    fun workers(): Int = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 4)

    /** Pieces of 30-120 s; the last piece ends at the duration. */
    fun pieces(durationMs: Long, workers: Int): List<Piece> {
        // Example: 3,600,000 ms with 3 workers gives 400,000, clamped to 120,000, so 30 pieces.
        // 60,000 ms gives 6,666, raised to 30,000, so 2 pieces.
        val stride = (durationMs / (workers * 3)).coerceIn(30_000L, 120_000L)
        // Ceiling division. A zero duration still yields one piece spanning 0 to 0.
        val count = maxOf(1, ((durationMs + stride - 1) / stride).toInt())
        return List(count) { n ->
            Piece(n, n * stride, minOf(durationMs, (n + 1) * stride), n == count - 1)
        }
    }

    @Synchronized
    fun start(title: Title) {
        // start is synchronized, so the check and the insert below cannot race into two jobs for
        // one title.
        if (running.containsKey(title.id)) return
        val run = Running()
        running[title.id] = run
        _progress.update { it + (title.id to IndexProgress(0f)) }
        run.job = scope.launch {
            try {
                val index = build(File(title.movieFile), title.referenceStream, title.durationMs, run) { f ->
                    _progress.update { p ->
                        if (title.id in p) p + (title.id to IndexProgress(f)) else p
                    }
                }
                Library.saveIndex(title.id, index)
                Library.get(title.id)?.let { Library.put(it.copy(ready = true)) }
                _progress.update { it - title.id }
            } catch (e: CancellationException) {
                _progress.update { it - title.id }
                // Rethrown so the coroutine completes as cancelled instead of treating it as an
                // error.
                throw e
            } catch (e: Exception) {
                // surface the error; the title is not marked ready
                _progress.update {
                    it + (title.id to IndexProgress(0f, e.message ?: e.toString()))
                }
            } finally {
                // Removed in every outcome so the title can be started again later.
                running.remove(title.id)
            }
        }
    }

    fun cancel(id: String) {
        running[id]?.job?.cancel()
        _progress.update { it - id }
    }

    /** Starts indexing every title that is not ready yet. */
    fun resumeUnfinished() {
        for (t in Library.titles.value) if (!t.ready) start(t)
    }

    /**
     * Fingerprints of the pieces finished so far, as an index built with the
     * frame count of the whole title. Null while the title isn't being indexed
     * or until the first piece finishes. A new snapshot is built when none
     * exists yet, or when a piece has finished since the last one AND at least
     * SNAPSHOT_EVERY_MS have passed, so the build cost stays bounded for long
     * titles; between builds the previous snapshot keeps serving.
     */
    fun latest(id: String): FingerprintIndex? {
        val run = running[id] ?: return null
        // The snapshot fields are not volatile. Reads and writes happen under the run's lock so
        // concurrent callers see a consistent trio.
        synchronized(run) {
            val n = run.done.size
            if (n == 0) return null
            val now = System.currentTimeMillis()
            // && binds tighter than ||, so a missing snapshot is always built. An existing one is
            // rebuilt only when both conditions hold.
            if (run.snapshot == null || n != run.snapshotPieces &&
                now - run.snapshotAt >= SNAPSHOT_EVERY_MS
            ) {
                // Built with the whole title's frame count even though later pieces are still
                // absent.
                run.snapshot = FingerprintIndex.build(run.done.values.toList(), run.frameCount)
                run.snapshotPieces = n
                run.snapshotAt = now
            }
            return run.snapshot
        }
    }

    /** One-shot build without the job machinery. */
    suspend fun build(
        file: File,
        stream: Int,
        durationMs: Long,
        onProgress: (Float) -> Unit = {},
    ): FingerprintIndex = build(file, stream, durationMs, Running(), onProgress)

    private suspend fun build(
        file: File,
        stream: Int,
        durationMs: Long,
        run: Running,
        onProgress: (Float) -> Unit,
    ): FingerprintIndex {
        val workers = workers()
        val pieces = pieces(durationMs, workers)
        // The frame count is published before the first piece finishes so
        // every snapshot uses it.
        run.frameCount = PieceFingerprinter.frameAt(durationMs)

        val queue = Channel<Piece>(Channel.UNLIMITED)
        // With an unlimited buffer, trySend cannot fail. Closing the channel lets each worker's
        // loop end once the queue is drained.
        for (p in pieces) queue.trySend(p)
        queue.close()

        coroutineScope {
            // No more workers than pieces, so no decoder is opened without work.
            repeat(minOf(workers, pieces.size)) {
                launch(Dispatchers.IO) {
                    for (piece in queue) {
                        // the decode loop aborts between frames once this
                        // coroutine is cancelled
                        run.done[piece.number] = analyzePiece(file, stream, piece) { isActive }
                        onProgress(run.done.size.toFloat() / pieces.size)
                    }
                }
            }
        }

        // the frame count comes from the duration, not from what the pieces'
        // hashes happen to cover
        val joined = pieces.map { run.done[it.number]!! }
        return FingerprintIndex.build(joined, run.frameCount)
    }

    /**
     * Fingerprints one piece into a HashList, keeping only the frames from
     * [PieceFingerprinter.frameAt] of the piece start up to that of the piece
     * end (the last piece keeps everything to the end). Decoding starts up to
     * 10 s early so the lead-in primes the downsampler; the first inputs are
     * dropped so the first fed sample falls exactly on the 8 kHz clock.
     */
    fun analyzePiece(
        file: File, stream: Int, piece: Piece,
        isActive: () -> Boolean,
    ): HashList {
        // The lead-in is clamped at the start of the file.
        val fromUs = maxOf(0L, piece.startMs - PieceFingerprinter.LEAD_IN_MS) * 1_000
        // Decoding runs 2 s past the piece end. Frames beyond keepUntil are still discarded by the
        // fingerprinter.
        val toUs = (piece.endMs + PieceFingerprinter.LEAD_OUT_MS) * 1_000
        val keepFrom = PieceFingerprinter.frameAt(piece.startMs)
        // The last piece keeps everything so no trailing frames are lost to rounding.
        val keepUntil = if (piece.last) Int.MAX_VALUE else PieceFingerprinter.frameAt(piece.endMs)
        val g = FFmpegFrameGrabber(file)
        g.audioStream = stream
        g.sampleMode = FrameGrabber.SampleMode.SHORT
        try {
            g.start()
            // the downsampler targets 8 kHz
            if (g.sampleRate < 8000) throw IOException(L("err_low_rate", g.sampleRate))
            // A piece at position 0 does not seek, so its first frame is kept.
            var skipFirst = fromUs > 0
            if (skipFirst) g.setAudioTimestamp(fromUs)
            var fp: PieceFingerprinter? = null
            var down: Downsampler? = null
            var scratch = ShortArray(0)
            // input frames still to drop before feeding the downsampler
            var dropInputs = 0
            while (true) {
                if (!isActive()) throw CancellationException("Analysis cancelled")
                val frame = g.grabSamples() ?: break
                // the first frame after a seek is discarded
                if (skipFirst) {
                    skipFirst = false
                    continue
                }
                // Stops once decoding passes the padded end of the slice.
                if (frame.timestamp > toUs) break
                // Frames without a short sample buffer carry no usable audio and are skipped.
                val buf = frame.samples?.getOrNull(0) as? ShortBuffer ?: continue
                val ch = frame.audioChannels
                if (fp == null) {
                    val rate = frame.sampleRate
                    // input sample index of this frame
                    val warmupStart = Math.round(frame.timestamp * rate / 1e6)
                    // inputs per whole number of 8 kHz outputs
                    val alignStep = rate / gcd(rate, 8000)
                    // drop up to the next input that falls exactly on the 8 kHz clock
                    dropInputs = ((alignStep - warmupStart % alignStep) % alignStep).toInt()
                    // The first output index divides exactly because of the drop above. For the
                    // example, 1323 * 8000 / 44100 = 240.
                    val first = PieceFingerprinter(
                        (warmupStart + dropInputs) * 8000 / rate,
                        keepFrom, keepUntil,
                    )
                    fp = first
                    down = Downsampler(rate) { samples, count -> first.feed(samples, count) }
                }
                val totalIn = buf.remaining()
                // The scratch array only grows and is reused across frames.
                if (scratch.size < totalIn) scratch = ShortArray(totalIn)
                buf.get(scratch, 0, totalIn)
                val sampleFrames = totalIn / ch
                // The drop is counted in per-channel sample frames. The buffer is interleaved, so
                // the offset into scratch is toDrop * ch.
                val toDrop = minOf(dropInputs, sampleFrames)
                dropInputs -= toDrop
                if (toDrop == 0) {
                    down!!.feedPcm16(scratch, totalIn, ch)
                } else {
                    down!!.feedPcm16(
                        scratch.copyOfRange(toDrop * ch, totalIn), totalIn - toDrop * ch, ch,
                    )
                }
            }
            fp?.finish()
            // When no audio frame was fed, a fresh HashList(1) is returned instead of null.
            return fp?.hashes ?: HashList(1)
        } finally {
            // The decoder is closed on success, error and cancellation alike.
            g.close()
        }
    }

    private fun gcd(a: Int, b: Int): Int { var (x, y) = a to b; while (y != 0) { val t = x % y; x = y; y = t }; return x }
}
