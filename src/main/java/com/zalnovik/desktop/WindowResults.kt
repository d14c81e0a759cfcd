package com.zalnovik.desktop

import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.calnodor.core.Measurement
import com.calnodor.core.SyncTracker
import com.calnodor.core.WindowMatcher

/**
 * Run WindowMatcher.locate for each candidate speed ratio to produce [Measurement] + [WindowMatcher.Located] pairs.
 * The long window's result is used when it scores at least [Session.LONG_WINDOW_MIN_SCORE].
 *
 * @param candidates Pairs of (speed ratio, tracker).
 * @param index      The reference index to search.
 * @param hashes     Pre-computed hashes for the mic window.
 * @param playerFilmClock  Current player clock (ms), or null if unknown.
 * @param window     The mic window.
 * @param longWindow Optional long mic window, or null if not captured.
 * @param longHashes Pre-computed hashes for [longWindow], or null.
 */
suspend fun windowResults(
    candidates: List<Pair<Double, SyncTracker>>,
    index: FingerprintIndex,
    hashes: HashList,
    playerFilmClock: Long?,
    window: MicWindow,
    longWindow: MicWindow?,
    longHashes: HashList?,
): List<Pair<Measurement, WindowMatcher.Located>> =
    candidates.map { (k, _) ->
        val located = WindowMatcher.locate(
            index, hashes,
            playerFilmClock?.let { it + Math.round(window.startClockMs * k) },
            k,
        )
        // The long window is located without a player clock hint, so it searches the whole index
        // for each speed ratio.
        val long = if (longWindow != null && longHashes != null) {
            WindowMatcher.locate(index, longHashes, null, k)
        } else {
            null
        }
        // A long-window match must reach LONG_WINDOW_MIN_SCORE to replace the short window;
        // otherwise the short result is kept even if the long one scored higher.
        if (longWindow != null && long != null && long.score >= Session.LONG_WINDOW_MIN_SCORE) {
            // The clock is scaled by the speed ratio k, so with k=1.001 a start of 10000 ms maps to
            // 10010 ms; windowMs marks the 12000 ms span.
            Measurement(
                windowStartClockMs = Math.round(longWindow.startClockMs * k),
                filmPositionMs = long.positionMs,
                score = long.score,
                nearScore = long.nearScore,
                windowMs = Session.LONG_WINDOW_MS.toLong(),
            ) to long
        } else {
            // The short-window measurement leaves windowMs at its default.
            Measurement(
                windowStartClockMs = Math.round(window.startClockMs * k),
                filmPositionMs = located.positionMs,
                score = located.score,
                nearScore = located.nearScore,
            ) to located
        }
    }
