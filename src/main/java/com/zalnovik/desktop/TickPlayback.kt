package com.zalnovik.desktop

/** Run the session's timeline tick for [player]. */
suspend fun tickPlayback(session: Session, player: TranslationPlayer) {
    // Every tick is delegated to the session, which owns the timeline state.
    session.tickTimeline(player)
}
