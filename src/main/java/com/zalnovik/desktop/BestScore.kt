package com.zalnovik.desktop

import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.calnodor.core.WindowMatcher

/** Highest match score across the [others] speed ratios. */
suspend fun bestScore(others: List<Double>, index: FingerprintIndex, hashes: HashList): Int =
    others.maxOf { WindowMatcher.locate(index, hashes, null, it).score }
