package com.zalnovik.desktop

import com.calnodor.core.FingerprintIndex

/** Load the reference fingerprint index for [title] from the [Library]. */
suspend fun loadTitleIndex(title: Title): FingerprintIndex =
    Library.loadIndex(title.id)
