/*
 * Loads a bundled JSON index of legal documents when the object is first used. It turns each entry
 * into a Doc whose title and HTML file follow the current language, falling back to English and
 * then to the first listed language. Acceptance compares the index's version with the string
 * stored through Library.legalAccepted. Opening a document first copies every listed language file
 * into a per-version folder under dataDir, then hands its file URI to the browser. The desktop API
 * is tried first, and an OS command is the fallback.
 */
package com.zalnovik.desktop

import java.awt.Desktop
import java.net.URI
import org.json.JSONObject

/**
 * Versioned legal documents, listed in resources/legal/index.json. Acceptance is
 * recorded as the accepted `version` string.
 */
object Legal {
    class Doc(val kind: String, val title: String, val file: String)

    /**
     * The `!!` makes a missing index.json throw during object initialization, so no member of
     * Legal can be used without it.
     */
    private val json = JSONObject(
        Legal::class.java.getResourceAsStream("/legal/index.json")!!
            .reader().readText(),
    )

    val version: String = json.getString("version")

    val docs: List<Doc> = json.getJSONArray("docs").let { arr ->
        (0 until arr.length()).map { i ->
            val d = arr.getJSONObject(i)
            val langs = d.getJSONArray("langs").let { a -> (0 until a.length()).map { a.getString(it) } }
            val titles = d.getJSONObject("titles")
            // Example: langs ["de","fr"] with current language "es" picks "de". An empty langs
            // array makes first() throw.
            val lang = when {
                langs.contains(Strings.lang) -> Strings.lang
                langs.contains("en") -> "en"
                else -> langs.first()
            }
            // The English title is passed as the fallback argument, so it is read eagerly: a
            // missing "en" title throws even when the current language has its own title.
            Doc(d.getString("kind"), titles.optString(Strings.lang, titles.getString("en")),
                "${d.getString("kind")}.$lang.html")
        }
    }

    /** Whether the current version has been accepted. */
    val accepted: Boolean
        get() = Library.legalAccepted == version

    /** Previously accepted, but the documents have been bumped. */
    val updated: Boolean
        get() = Library.legalAccepted.isNotEmpty() && !accepted

    fun accept() {
        Library.legalAccepted = version
    }

    /** Copies the bundled documents to disk on first use, then opens the requested one in the browser. */
    fun open(doc: Doc) {
        val dir = dataDir.resolve("legal/$version")
        // Only the requested file is checked. Because the folder is keyed by version, a bumped
        // version always extracts fresh copies beside the old ones.
        if (!dir.resolve(doc.file).exists()) {
            dir.mkdirs()
            json.getJSONArray("docs").let { arr ->
                for (i in 0 until arr.length()) {
                    val d = arr.getJSONObject(i)
                    val langs = d.getJSONArray("langs")
                    for (j in 0 until langs.length()) {
                        val name = "${d.getString("kind")}.${langs.getString(j)}.html"
                        // A listed file that is not bundled is skipped silently by the safe call.
                        Legal::class.java.getResourceAsStream("/legal/$name")
                            ?.use { input -> dir.resolve(name).outputStream().use { input.copyTo(it) } }
                    }
                }
            }
        }
        openInBrowser(dir.resolve(doc.file).toURI().toString())
    }
}

fun openInBrowser(url: String) {
    try {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
            return
        }
    } catch (_: Exception) {
        // fall through to the OS opener
    }
    val os = System.getProperty("os.name").lowercase()
    val cmd = when {
        os.contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
        os.contains("mac") -> listOf("open", url)
        else -> listOf("xdg-open", url)
    }
    // A failure to start the command is swallowed, so nothing reports that no browser opened.
    runCatching { ProcessBuilder(cmd).start() }
}
