/*
 * The entry point opens one window whose content and key handler share a single Session, its
 * collected state and the current screen, and restarts unfinished indexing once at startup.
 */
package com.zalnovik.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    // The session's log lines go to standard output.
    val session = remember { Session().apply { log = { println(it) } } }
    val sessionState = session.state.collectAsState()
    val screenState = remember { mutableStateOf(Screen.LIBRARY) }
    // Titles whose indexing was cut off start again.
    LaunchedEffect(Unit) { resumeUnfinished() }
    // Closing the window stops the session before the application exits.
    Window(
        onCloseRequest = { session.stop(); exitApplication() },
        title = "Zalnovik",
        onPreviewKeyEvent = remember { ShortcutHandler(session, screenState, sessionState) },
    ) {
        MaterialTheme { MainContent(sessionState, session, screenState) }
    }
}
