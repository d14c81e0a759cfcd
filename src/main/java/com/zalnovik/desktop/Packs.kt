/*
 * Downloads a pack archive from a URL into its own folder under dataDir/packs and turns it into a
 * ready Title. open streams the body to pack.zip and reports the fraction read. unpack then reads
 * pack.json, loads the fingerprint index, extracts the translation file, saves the index through
 * Library and probes the soundtrack for its first audio track. Problems with the archive's
 * contents are raised as BadArchive, which is an IOException.
 */
package com.zalnovik.desktop

import com.calnodor.core.FingerprintIndex
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.UUID
import java.util.zip.ZipFile
import org.json.JSONException
import org.json.JSONObject

/**
 * A pack: a ZIP holding `pack.json` at its root ({"name", "translation": entry,
 * "index": entry of the .cvfp, "durationMs", optional "label"}), the
 * translation soundtrack and the ready fingerprint index.
 */
object Packs {
    class Link(val url: String)
    class Opened(val title: Title)
    class BadArchive(message: String, cause: Throwable? = null) : IOException(message, cause)

    /** Fetches, checks and unpacks the pack into dataDir/packs/<id>; nothing stays on failure. */
    fun open(link: Link, onProgress: (Float) -> Unit): Opened {
        /**
         * The random id names the pack folder and the saved index, and it becomes the Title's id.
         */
        val id = UUID.randomUUID().toString()
        val dir = File(dataDir, "packs/$id").apply { mkdirs() }
        try {
            val archive = File(dir, "pack.zip")
            val connection = URL(link.url).openConnection()
            // contentLengthLong is -1 when the server gives no length, and in that case no
            // progress is reported.
            val total = connection.contentLengthLong
            connection.getInputStream().use { input ->
                archive.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        // For example, 32 MiB read of 128 MiB reports 0.25.
                        if (total > 0) onProgress(read.toFloat() / total)
                    }
                }
            }
            val title = unpack(archive, id, dir)
            // Only the archive is deleted. The extracted translation stays in the folder the Title
            // points to.
            archive.delete()
            return Opened(title)
        } catch (e: Throwable) {
            dir.deleteRecursively()
            // The index may already be saved when a later step fails, such as the audio probe, so
            // it is removed as well.
            Library.indexFile(id).delete()
            throw e
        }
    }

    private fun unpack(archive: File, id: String, dir: File): Title {
        // A file that isn't a ZIP fails here and is reported as BadArchive.
        val zip = try { ZipFile(archive) } catch (e: IOException) { throw BadArchive("Not a ZIP archive", e) }
        zip.use {
            val meta = try {
                JSONObject(zip.getInputStream(zip.getEntry("pack.json") ?: throw BadArchive("No pack.json"))
                    .bufferedReader().readText())
            } catch (e: JSONException) { throw BadArchive("Unreadable pack.json", e) }
            // A missing key and a key that names no entry in the ZIP both end as BadArchive.
            fun entry(key: String) = try {
                zip.getEntry(meta.getString(key)) ?: throw BadArchive("Missing entry for $key")
            } catch (e: JSONException) { throw BadArchive("pack.json has no $key", e) }
            val indexEntry = entry("index")
            val index = try {
                // The index is read before the translation is extracted, so a bad index fails
                // before any sound is written.
                zip.getInputStream(indexEntry).buffered().use { FingerprintIndex.readFrom(it) }
            } catch (e: IOException) { throw BadArchive("Bad index", e) }
            val sound = entry("translation")
            // Only the entry's base name is used, so no path leaves the pack's folder.
            val translation = File(dir, File(sound.name).name)
            zip.getInputStream(sound).use { input -> translation.outputStream().use { input.copyTo(it) } }
            // optString gives an empty string for a missing key, which ifBlank rejects. A missing
            // durationMs becomes 0 through optLong.
            val name = meta.optString("name").ifBlank { throw BadArchive("pack.json has no name") }
            val durationMs = meta.optLong("durationMs")
            // The index is saved before the audio probe, which is why open also deletes the index
            // file on failure.
            Library.saveIndex(id, index)
            val track = MediaInspector.audioTracks(translation).firstOrNull()
                ?: throw BadArchive("No audio track in ${translation.name}")
            // Pack titles have no film: movieFile is empty and referenceStream is -1. ready is
            // true because the index comes prebuilt.
            return Title(
                id = id, name = name, movieFile = "", referenceStream = -1,
                translationFile = translation.path, translationStream = track.stream,
                translationLabel = meta.optString("label").ifBlank { track.label },
                durationMs = durationMs, ready = true,
            )
        }
    }
}
