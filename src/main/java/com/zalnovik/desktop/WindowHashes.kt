package com.zalnovik.desktop

import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

/** Compute fingerprint hashes from a mic window. */
suspend fun windowHashes(window: MicWindow): HashList =
    WindowMatcher.fingerprintPcm16(window.pcm, window.pcm.size, window.sampleRate)
