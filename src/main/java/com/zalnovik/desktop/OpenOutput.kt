package com.zalnovik.desktop

/** Open an [AudioOut] via the [Session.output] factory. */
suspend fun openOutput(session: Session): AudioOut =
    session.output()
