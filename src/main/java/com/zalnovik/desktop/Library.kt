/*
 * Keeps the list of titles in memory as a StateFlow, loaded once from library.json when the object
 * initializes. put and remove replace the whole list and then rewrite the entire file: they write
 * to a temporary file and atomically move it over the old one. Fingerprint indexes are stored one
 * file per title id beside it, using the same temp-and-move pattern, and remove also deletes a
 * title's index and pack folder. Scalar settings live in java.util.prefs under a per-user node
 * rather than in the JSON file.
 */
package com.zalnovik.desktop

import com.calnodor.core.FingerprintIndex
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The titles + settings store: titles are a JSON list in the data directory,
 * indexes/packs are files beside it.
 */
object Library {
    private val file = dataDir.resolve("library.json")
    /**
     * The fingerprints folder is created as a side effect of initialization.
     */
    private val indexDir = dataDir.resolve("fingerprints").apply { mkdirs() }
    private val prefs = Preferences.userRoot().node("com/zalnovik/desktop")

    /**
     * load runs during object initialization, so malformed library.json throws there.
     */
    private val _titles = MutableStateFlow(load())
    val titles: StateFlow<List<Title>> = _titles

    /**
     * Reads the current snapshot without locking; returns null when no title has that id.
     */
    fun get(id: String) = _titles.value.find { it.id == id }

    @Synchronized
    fun put(t: Title) {
        // A title with the same id is replaced and moved to the end: [a,b,c] put b' gives
        // [a,c,b'].
        _titles.value = _titles.value.filterNot { it.id == t.id } + t
        save()
    }

    @Synchronized
    fun remove(id: String) {
        _titles.value = _titles.value.filterNot { it.id == id }
        // The results of both deletions are ignored, so a missing index or pack folder does not
        // stop the removal.
        indexFile(id).delete()
        File(dataDir, "packs/$id").deleteRecursively()
        save()
    }

    fun indexFile(id: String) = File(indexDir, "$id.cvfp")

    fun saveIndex(id: String, index: FingerprintIndex) {
        // The index is written to a temporary file and then moved into place, so a reader never
        // opens a partly written index.
        val tmp = File(indexDir, "$id.tmp")
        tmp.outputStream().buffered().use { index.writeTo(it) }
        Files.move(tmp.toPath(), indexFile(id).toPath(), ATOMIC_MOVE, REPLACE_EXISTING)
    }

    /**
     * Throws if no index file exists for the id.
     */
    fun loadIndex(id: String): FingerprintIndex =
        indexFile(id).inputStream().buffered().use { FingerprintIndex.readFrom(it) }

    /**
     * Defaults to 2000 ms until a value is stored.
     */
    var syncStepMs: Long
        get() = prefs.getLong("sync_step_ms", 2_000)
        set(v) { prefs.putLong("sync_step_ms", v) }

    var latencyMs: Long
        get() = prefs.getLong("latency_ms", 0)
        set(v) { prefs.putLong("latency_ms", v) }

    var showDebug: Boolean
        get() = prefs.getBoolean("show_debug", false)
        set(v) { prefs.putBoolean("show_debug", v) }

    /** Audio device names; empty by default. */
    var inputDevice: String
        get() = prefs.get("input_device", "")
        set(v) = prefs.put("input_device", v)

    var outputDevice: String
        get() = prefs.get("output_device", "")
        set(v) = prefs.put("output_device", v)

    /** The legal version string the user last accepted. */
    var legalAccepted: String
        get() = prefs.get("legal_accepted", "")
        set(v) = prefs.put("legal_accepted", v)

    /**
     * Optional fields fall back to org.json defaults: translationLabel becomes "", manualOffsetMs
     * becomes 0, and ready becomes true when absent.
     */
    private fun load(): List<Title> {
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Title(
                id = o.getString("id"),
                name = o.getString("name"),
                movieFile = o.getString("movieFile"),
                referenceStream = o.getInt("referenceStream"),
                translationFile = o.getString("translationFile"),
                translationStream = o.getInt("translationStream"),
                translationLabel = o.optString("translationLabel"),
                durationMs = o.getLong("durationMs"),
                manualOffsetMs = o.optLong("manualOffsetMs"),
                ready = o.optBoolean("ready", true),
            )
        }
    }

    private fun save() {
        val arr = JSONArray()
        for (t in _titles.value) {
            arr.put(
                JSONObject()
                    .put("id", t.id).put("name", t.name).put("movieFile", t.movieFile)
                    .put("referenceStream", t.referenceStream)
                    .put("translationFile", t.translationFile)
                    .put("translationStream", t.translationStream)
                    .put("translationLabel", t.translationLabel)
                    .put("durationMs", t.durationMs)
                    .put("manualOffsetMs", t.manualOffsetMs).put("ready", t.ready),
            )
        }
        val tmp = dataDir.resolve("library.json.tmp")
        // The list is pretty-printed with an indent of one space.
        tmp.writeText(arr.toString(1))
        Files.move(tmp.toPath(), file.toPath(), ATOMIC_MOVE, REPLACE_EXISTING)
    }
}
