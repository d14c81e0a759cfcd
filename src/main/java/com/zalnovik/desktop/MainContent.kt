/*
 * Shows a consent gate until the user accepts, then one of five screens chosen by screenState. The
 * session's phase drives navigation: leaving IDLE forces the session screen, and returning to IDLE
 * sends it back to the library. Each screen's callbacks navigate by writing screenState directly.
 */
package com.zalnovik.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun MainContent(
    sessionState: State<SessionState>,
    session: Session,
    screenState: MutableState<Screen>
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // Legal.accepted is read once and remembered, so accepting must also set the local flag
        // for the content to appear without recomposing from scratch.
        var consented by remember { mutableStateOf(Legal.accepted) }
        if (!consented) {
            Consent(onAccept = { Legal.accept(); consented = true })
        } else {
            val phase = sessionState.value.phase
            // Keyed on phase, so this runs once per phase change. Returning to IDLE moves only the
            // SESSION screen back to LIBRARY and leaves, for example, SETTINGS open.
            LaunchedEffect(phase) {
                if (sessionState.value.phase != Phase.IDLE) {
                    screenState.value = Screen.SESSION
                } else if (screenState.value == Screen.SESSION) {
                    screenState.value = Screen.LIBRARY
                }
            }

            when (screenState.value) {
                Screen.LIBRARY -> LibraryScreen(
                    onStart = { session.start(it) },
                    onImport = { screenState.value = Screen.IMPORT },
                    onPack = { screenState.value = Screen.PACK },
                    onSettings = { screenState.value = Screen.SETTINGS }
                )
                Screen.IMPORT -> ImportScreen(onBack = { screenState.value = Screen.LIBRARY })
                Screen.PACK -> PackScreen(onBack = { screenState.value = Screen.LIBRARY })
                // Back returns to the running session if its phase is not IDLE, otherwise to the
                // library.
                Screen.SETTINGS -> SettingsScreen(session, onBack = {
                    screenState.value = if (sessionState.value.phase != Phase.IDLE) Screen.SESSION else Screen.LIBRARY
                })
                Screen.SESSION -> SessionScreen(session, onSettings = { screenState.value = Screen.SETTINGS })
            }
        }
    }
}
