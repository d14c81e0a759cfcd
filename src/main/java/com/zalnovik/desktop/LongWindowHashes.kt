package com.zalnovik.desktop

import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

/** Compute fingerprint hashes from a long mic window. */
suspend fun longWindowHashes(longWindow: MicWindow): HashList =
    WindowMatcher.fingerprintPcm16(longWindow.pcm, longWindow.pcm.size, longWindow.sampleRate)
