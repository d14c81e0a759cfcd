package com.zalnovik.desktop

/** A rolling window of mic PCM. start = clock at the window's first sample. */
class MicWindow(val pcm: ShortArray, val sampleRate: Int, val startClockMs: Long)
