package com.zalnovik.desktop

import java.awt.Desktop
import java.net.URI

fun openInBrowser(url: String) {
    try {
        // Any failure here, including an exception from browse, falls back to the OS command
        // below.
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
    // A launch failure is ignored, so nothing reports that no browser opened.
    runCatching { ProcessBuilder(cmd).start() }
}
