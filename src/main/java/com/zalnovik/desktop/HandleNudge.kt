package com.zalnovik.desktop

import com.calnodor.core.SyncDecision
import kotlinx.coroutines.delay

/** Waits out a [SyncDecision.Nudge], then sets the player speed back to the session rate. */
suspend fun handleNudge(decision: SyncDecision.Nudge, player: TranslationPlayer, session: Session) {
    // The speed change lasts only for the nudge duration, after which both channels return to the
    // session rate.
    delay(decision.durationMs)
    player.setSpeed(session.rate.toFloat(), session.rate.toFloat())
}
