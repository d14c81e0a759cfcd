/*
 * Serves as a key-event handler and returns true only when it consumed the event. Only key-down
 * events count, and only on the session screen while the phase is PLAYING. Space toggles pause or
 * mute, and the arrow keys seek.
 */
package com.zalnovik.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Shortcuts apply only while the session screen is shown and playing. */
class ShortcutHandler(
    private val session: Session,
    private val screenState: MutableState<Screen>,
    private val sessionState: State<SessionState>
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Without this check, key-up would fire too and each press would act twice.
        if (e.type != KeyEventType.KeyDown) return false
        if (screenState.value != Screen.SESSION || sessionState.value.phase != Phase.PLAYING) return false
        // Shift widens the step, so Shift+Left calls seekBy(-5000) and Left alone calls
        // seekBy(-1000).
        val delta = if (e.isShiftPressed) 5000L else 1000L
        return when (e.key) {
            Key.Spacebar -> {
                // In manual mode Space pauses or resumes; otherwise it mutes or unmutes. Both
                // cases consume the event.
                if (sessionState.value.manualMode) session.togglePause() else session.toggleMute()
                true
            }
            Key.DirectionLeft -> { session.seekBy(-delta); true }
            Key.DirectionRight -> { session.seekBy(delta); true }
            else -> false
        }
    }
}
