/*
 * Chooses a per-user, per-OS "zalnovik" data folder once, on first access, and creates it before
 * returning it.
 */
package com.zalnovik.desktop

import java.io.File

// Per-user writable data dir.
val dataDir: File by lazy {
    val home = System.getProperty("user.home")
    val os = System.getProperty("os.name").lowercase()
    val dir =
        when {
            // Uses APPDATA when it is set and the Roaming folder under home otherwise.
            os.contains("win") -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "zalnovik")
            os.contains("mac") -> File(home, "Library/Application Support/zalnovik")
            else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "zalnovik")
        }
    // Also creates missing parent folders; an existing folder is left as it is.
    dir.mkdirs()
    dir
}
