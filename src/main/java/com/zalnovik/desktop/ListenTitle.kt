package com.zalnovik.desktop

/** Start sync-listening for [title] with [player]. */
suspend fun listenTitle(session: Session, title: Title, player: TranslationPlayer) {
    // Only the title's id is passed, so the session resolves everything else from it.
    session.listen(title.id, player)
}
