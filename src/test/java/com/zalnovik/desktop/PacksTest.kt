/*
 * Tests opening packs, which are zip archives given as file URI links. A good pack becomes a ready
 * title whose translation is copied under dataDir/packs/<id> and whose index locates an excerpt. A
 * bad pack throws Packs.BadArchive and leaves the packs directory as it was.
 */
package com.zalnovik.desktop

import com.calnodor.core.TestSignal
import com.calnodor.core.WindowMatcher
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PacksTest {
    private fun zip(name: String, entries: Map<String, ByteArray>): File {
        val file = File("target/media/$name").apply { parentFile.mkdirs() }
        ZipOutputStream(file.outputStream()).use { z ->
            for ((entry, bytes) in entries) { z.putNextEntry(ZipEntry(entry)); z.write(bytes) }
        }
        return file
    }

    private fun open(file: File) = Packs.open(Packs.Link(file.toURI().toString())) {}

    /**
     * Names under dataDir/packs, or an empty set when the directory does not exist yet.
     */
    private fun packs() = File(dataDir, "packs").list()?.toSet() ?: emptySet()

    @Test
    fun `a pack opens as a ready title with its index and translation`() {
        val sound = TestSignal.writeWav(File("target/media/dub.wav"), TestSignal.pcm16(8000, 0.0, 5.0), 8000)
        val index = java.io.ByteArrayOutputStream().also { TestSignal.index(60.0).writeTo(it) }.toByteArray()
        // pack.json names the translation entry and the index entry inside the archive.
        val pack = zip("pack.zip", mapOf(
            "pack.json" to """{"name": "Packed", "translation": "audio/dub.wav", "index": "film.cvfp", "durationMs": 60000}""".toByteArray(),
            "audio/dub.wav" to sound.readBytes(),
            "film.cvfp" to index,
        ))
        val progress = ArrayList<Float>()
        val title = Packs.open(Packs.Link(pack.toURI().toString())) { progress.add(it) }.title
        assertEquals(1f, progress.last())
        // A pack has no film file, and the title is ready at once, its duration taken from
        // pack.json.
        assertEquals(listOf("Packed", "", "true", "60000"), listOf(title.name, title.movieFile, "${title.ready}", "${title.durationMs}"))
        // The translation lands under the title's own folder by its file name, without the
        // archive's audio/ path.
        assertEquals(File(dataDir, "packs/${title.id}/dub.wav"), File(title.translationFile))
        assertTrue(File(title.translationFile).isFile && title.translationLabel.isNotBlank())
        val excerpt = TestSignal.pcm16(16_000, 42.0, 4.0)
        val (position, _) = WindowMatcher.locate(Library.loadIndex(title.id), excerpt, excerpt.size, 16_000)
        assertTrue(abs(position!! - 42_000) <= 32, "$position")
    }

    @Test
    fun `a bad archive is refused and leaves nothing behind`() {
        val before = packs()
        val notZip = File("target/media/not.zip").apply { parentFile.mkdirs(); writeText("plain text") }
        assertThrows<Packs.BadArchive> { open(notZip) }
        // A zip with an index but no pack.json, then one whose 8-byte index cannot be read.
        assertThrows<Packs.BadArchive> { open(zip("nojson.zip", mapOf("film.cvfp" to ByteArray(8)))) }
        val badIndex = zip("badindex.zip", mapOf(
            "pack.json" to """{"name": "x", "translation": "a.wav", "index": "i.cvfp", "durationMs": 1}""".toByteArray(),
            "a.wav" to ByteArray(4), "i.cvfp" to ByteArray(8),
        ))
        assertThrows<Packs.BadArchive> { open(badIndex) }
        // The same listing before and after shows that no partly unpacked pack was left.
        assertEquals(before, packs())
    }
}
