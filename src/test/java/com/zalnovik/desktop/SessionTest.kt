/*
 * Runs Session end to end on a single-thread dispatcher, a NullOut audio output and a hall flow
 * that replays a WAV as microphone windows. It also tests TranslationPlayer and MicListener on
 * their own. One title, a 120 s index of the test signal plus a 48 kHz translation WAV, is written
 * to Library once and shared. Tests reach phases by polling state through await, covering sync
 * locking, unopenable tracks, manual positioning, shortcut keys, error phases, the player clock
 * and window slicing.
 */
package com.zalnovik.desktop

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.calnodor.core.TestSignal
import java.io.File
import java.nio.ShortBuffer
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionTest {
    companion object {
        private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        /** A title whose film is the test signal's first 120 s; the translation is a short WAV. */
        val title: Title by lazy {
            val dub = TestSignal.writeWav(File("target/media/session-dub.wav"), TestSignal.pcm16(48_000, 0.0, 120.0, seed = 9), 48_000)
            Title("session", "Session film", "", -1, dub.path, 0, "dub", 120_000).also {
                Library.saveIndex(it.id, TestSignal.index(120.0))
                Library.put(it)
            }
        }

        /** The hall plays the film from 60 s, as the program replays a recording. */
        val hall: String by lazy {
            // Twelve seconds from 60 s at 16 kHz, so a session hearing it should lock near 60 s
            // plus the time elapsed.
            TestSignal.writeWav(File("target/media/hall.wav"), TestSignal.pcm16(16_000, 60.0, 12.0), 16_000).path
        }
    }

    /**
     * By default the hall yields no windows, so the session only listens.
     */
    private fun session(hall: () -> Flow<MicWindow> = { emptyFlow() }) = Session(main, { NullOut() }, hall)

    /**
     * Polls every 50 ms until the phase is reached or time runs out; a failing assertion prints
     * the state's message.
     */
    private fun Session.await(phase: Phase, seconds: Int = 30): SessionState {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (state.value.phase != phase && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(phase, state.value.phase, state.value.message)
        return state.value
    }

    @Test
    fun `the session locks on the hall and plays in sync`() {
        var started = 0L
        // started is the moment the replay begins, the zero from which the expected film position
        // is counted.
        val s = session { MicListener.windowsFromWav(hall).onStart { started = monotonicMs() } }
        s.start(title.id)
        // A title whose track the player cannot open fails, and the hall does not bring it back.
        val broken = title.copy(id = "broken", translationStream = 5)
        // The broken title shares the same index file and differs only in translationStream.
        Library.indexFile(title.id).copyTo(Library.indexFile(broken.id), true)
        Library.put(broken)
        val b = session { MicListener.windowsFromWav(hall) }
        b.start(broken.id)
        s.await(Phase.PLAYING)
        // Waits 600 ms more before checking the broken session's phase.
        Thread.sleep(600)
        assertEquals(Phase.ERROR, b.state.value.phase)
        // For example, 3 s after the replay began the film should stand at 63 000 ms, allowed 500
        // ms either way.
        val expected = 60_000 + monotonicMs() - started
        assertTrue(abs(s.state.value.filmPositionMs - expected) < 500, "${s.state.value.filmPositionMs} vs $expected")
        assertTrue(s.state.value.locked)
        // Reporting a mismatch returns the session to listening with the paused message.
        s.reportMismatch()
        assertEquals(L("msg_paused"), s.await(Phase.LISTENING).message)
        s.stop()
        assertEquals(Phase.IDLE, s.state.value.phase)
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `a position set by hand plays in manual mode, and keys act only on the playing session`() {
        val s = session()
        s.start(title.id)
        s.await(Phase.LISTENING)
        // With no windows heard, a position set by hand starts playback in manual mode at exactly
        // 30 s.
        s.setFilmPosition(30_000)
        val manual = s.await(Phase.PLAYING)
        assertTrue(manual.manualMode && manual.locked)
        assertEquals(30_000, manual.filmPositionMs)

        val screen = mutableStateOf(Screen.LIBRARY)
        // This State reads the session's state afresh each time it is asked.
        val keys = ShortcutHandler(s, screen, object : State<SessionState> { override val value get() = s.state.value })
        val space = KeyEvent(Key.Spacebar, KeyEventType.KeyDown)
        assertFalse(keys(space))
        screen.value = Screen.SESSION
        assertTrue(keys(space))
        assertTrue(s.state.value.paused && !s.state.value.muted)
        s.resumeAuto()
        // After resumeAuto the same key mutes instead of pausing, as the next line expects.
        assertTrue(keys(space))
        assertTrue(s.state.value.muted && !s.state.value.paused)
        s.stop()
        assertFalse(keys(space))
    }

    @Test
    fun `a missing title or microphone ends in an error`() {
        val s = session()
        s.start("no such title")
        assertEquals(L("err_not_in_library"), s.await(Phase.ERROR).message)
        // No device here: the default hall is the microphone.
        val mic = Session(main, { NullOut() })
        mic.start(title.id)
        assertEquals(L("err_mic_init"), mic.await(Phase.ERROR).message)
        mic.stop()
    }

    @Test
    fun `the player clock runs on the null output and follows seeks`() {
        val player = TranslationPlayer(NullOut())
        player.prepare(File(title.translationFile), 0)
        player.play()
        Thread.sleep(700)
        // Bounds of 300 to 900 ms after 700 ms of sleep allow for start-up and scheduling delay.
        assertTrue(player.positionMs in 300..900, "${player.positionMs}")
        player.seekTo(50_000)
        assertEquals(50_000, player.positionMs)
        Thread.sleep(700)
        assertTrue(player.positionMs in 50_200..50_900, "${player.positionMs}")
        player.release()
    }

    @Test
    fun `a nudged speed plays all the decoded audio`() {
        // AAC's short frames make the speed filter give two batches for some of them.
        val m4a = File("target/media/nudge.m4a")
        FFmpegFrameRecorder(m4a, 1).apply {
            sampleRate = 48_000
            audioCodec = avcodec.AV_CODEC_ID_AAC
            start(); recordSamples(ShortBuffer.wrap(TestSignal.pcm16(48_000, 0.0, 10.0))); stop(); release()
        }
        // Takes and plays everything at once.
        val out = object : AudioOut {
            var written = 0L
            override fun available() = 1 shl 20
            // Each 4 bytes count as one frame, and the frame position is simply what has been
            // written, so the clock runs as fast as the player feeds it.
            override fun write(bytes: ByteArray, off: Int, len: Int) { written += len / 4 }
            override fun framePosition() = written
            override fun start() {}
            override fun stop() {}
            override fun flush() {}
            override fun close() {}
        }
        val player = TranslationPlayer(out)
        player.setSpeed(1.04f, 1f)
        player.prepare(m4a, 0)
        player.play()
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the position to pass 9.8 s of the 10 s source.
        while (player.positionMs <= 9_800 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // All but the filter's last few ms reach the output.
        assertTrue(player.positionMs > 9_800, "${player.positionMs}")
        player.release()
    }

    @Test
    fun `a replayed recording gives growing windows on one clock`() {
        val wav = TestSignal.writeWav(File("target/media/short.wav"), ShortArray(19_200), 16_000)
        // By the sizes and starts asserted below, windows grow from 400 ms in 200 ms steps to 800
        // ms, then slide 200 ms at a time; 1.2 s of sound gives windows ending at 0.4, 0.6, 0.8,
        // 1.0 and 1.2 s.
        val windows = runBlocking { MicListener.windowsFromWav(wav.path, 400, 200, 800).toList() }
        assertEquals(listOf(6_400, 9_600, 12_800, 12_800, 12_800), windows.map { it.pcm.size })
        val t0 = windows[0].startClockMs
        assertEquals(listOf(0L, 0L, 0L, 200L, 400L), windows.map { it.startClockMs - t0 })

        val w = MicWindow(ShortArray(48_000) { it.toShort() }, 48_000, 1_000)
        val tail = w.tail(500)
        // The last 500 ms of a 1 s window at 48 kHz is 24 000 samples starting at clock 1500, the
        // first being sample 24 000.
        assertEquals(listOf(24_000, 1_500, 24_000), listOf(tail.pcm.size, tail.startClockMs.toInt(), tail.pcm[0].toInt() and 0xFFFF))
        // A tail longer than the window returns the window itself.
        assertSame(w, w.tail(2_000))
    }
}
