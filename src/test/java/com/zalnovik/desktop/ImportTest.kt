/*
 * Tests import end to end: a 45 s WAV written at 22 050 Hz is inspected, imported and polled until
 * the library marks it ready. Its stored index must then place a 16 kHz excerpt from 36 s within
 * 32 ms. A text file must fail inspection with IOException.
 */
package com.zalnovik.desktop

import com.calnodor.core.TestSignal
import com.calnodor.core.WindowMatcher
import java.io.File
import java.io.IOException
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ImportTest {
    @Test
    fun `an imported film is indexed and its index finds an excerpt`() {
        val film = TestSignal.writeWav(File("target/media/import.wav"), TestSignal.pcm16(22_050, 0.0, 45.0), 22_050)
        val track = MediaInspector.audioTracks(film).single()
        assertEquals(45_000, track.durationMs)
        val title = importTitle("import", film, track, film, track)
        // The returned title equals the stored one once ready is set to false.
        assertEquals(title, Library.get(title.id)?.copy(ready = false))
        val deadline = System.currentTimeMillis() + 60_000
        // Polls every 100 ms for up to 60 s; the next line fails if indexing has not finished by
        // then.
        while (Library.get(title.id)?.ready != true && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(Library.get(title.id)!!.ready)
        // An excerpt from the second piece: pieces line up on the title's frame grid.
        val excerpt = TestSignal.pcm16(16_000, 36.0, 4.0)
        val (position, score) = WindowMatcher.locate(Library.loadIndex(title.id), excerpt, excerpt.size, 16_000)
        assertTrue(abs(position!! - 36_000) <= 32 && score >= 14, "$position $score")
    }

    @Test
    fun `a file that is not media cannot be opened`() {
        val text = File("target/media/notes.txt").apply { parentFile.mkdirs(); writeText("not a film") }
        assertThrows<IOException> { MediaInspector.audioTracks(text) }
    }
}
