/*
 * Tests SyncTracker.onMeasurement, which takes a Measurement and the player's film position (null
 * when nothing plays) and returns a SyncDecision. The film position in each decision is the
 * measured film time minus its clock time, so lock(1_000, 61_000) stands for 60 000.
 */
package com.calnodor.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncTrackerTest {
    private fun lock(clock: Long, film: Long, score: Int = 20, near: Int = 0, windowMs: Long = 4_000) =
        Measurement(clock, film, score, near, windowMs)

    @Test
    fun `a lock is confirmed by a second agreeing one before the first seek`() {
        val t = SyncTracker()
        assertEquals(SyncDecision.Unconfirmed(60_000), t.onMeasurement(lock(1_000, 61_000), null))
        // Agrees with the first within 50 ms; with no player position the seek's second figure is
        // 0.
        assertEquals(SyncDecision.Seek(60_050, 0, initialLock = true, versionJump = false), t.onMeasurement(lock(3_000, 63_050), null))
        // A miss breaks the chain and is counted.
        assertEquals(SyncDecision.NoMatch(1), t.onMeasurement(Measurement(5_000, null, 0), null))
        // Score 13 is below the floor for a 4 s window and counts as the second miss.
        assertEquals(SyncDecision.NoMatch(2), t.onMeasurement(lock(7_000, 67_000, score = 13), null))
        // After the misses the chain starts over, so this lock is unconfirmed again.
        assertEquals(SyncDecision.Unconfirmed(60_000), t.onMeasurement(lock(9_000, 69_000), null))
    }

    @Test
    fun `trusted drift is ignored in the band, nudged up to a second, else not trusted`() {
        val t = SyncTracker()
        assertEquals(SyncDecision.InSync(-30), t.onMeasurement(lock(0, 60_000, score = 28), 60_030))
        // Drift +300 at speed 1.05 takes 6000 ms (6000 × 0.05 = 300); -90 at 0.97 takes 3000 ms
        // (3000 × 0.03 = 90).
        assertEquals(SyncDecision.Nudge(300, 1.05, 6_000), t.onMeasurement(lock(0, 60_000, score = 28), 59_700))
        assertEquals(SyncDecision.Nudge(-90, 0.97, 3_000), t.onMeasurement(lock(0, 60_000, score = 28), 60_090))
        // A lone weak lock is not trusted, however small its drift.
        assertEquals(SyncDecision.Unconfirmed(50_000), SyncTracker().onMeasurement(lock(0, 50_000), 50_010))
    }

    @Test
    fun `a far jump needs three agreeing locks and no contradicting near score`() {
        val t = SyncTracker()
        assertEquals(SyncDecision.Unconfirmed(200_000), t.onMeasurement(lock(0, 200_000, score = 30), 60_000))
        assertEquals(SyncDecision.Unconfirmed(200_000), t.onMeasurement(lock(2_000, 202_000, score = 30), 60_000))
        // The second figure is the jump: 200 000 - 60 000 = 140 000.
        assertEquals(
            SyncDecision.Seek(200_000, 140_000, initialLock = false, versionJump = true),
            t.onMeasurement(lock(4_000, 204_000, score = 30), 60_000),
        )
        // A recent near score of at least the trust score says the film is still here.
        val held = SyncTracker()
        // A near score of 28 on the first lock alone keeps the third lock from seeking.
        held.onMeasurement(lock(0, 200_000, score = 30, near = 28), 60_000)
        held.onMeasurement(lock(2_000, 202_000, score = 30), 60_000)
        assertTrue(held.onMeasurement(lock(4_000, 204_000, score = 30), 60_000) is SyncDecision.Unconfirmed)
        // A short jump is a seek without a version change.
        val short = SyncTracker()
        repeat(2) { short.onMeasurement(lock(it * 2_000L, 62_000 + it * 2_000L, score = 30), 60_000) }
        // Three locks at 62 000 against a player at 60 000 give a 2000 ms seek.
        assertEquals(SyncDecision.Seek(62_000, 2_000, false, false), short.onMeasurement(lock(4_000, 66_000, score = 30), 60_000))
    }

    @Test
    fun `long windows need the higher floor`() {
        val t = SyncTracker()
        // With a 12 s window, score 47 is a miss and 48 passes, against 13 and 20 for a 4 s
        // window.
        assertEquals(SyncDecision.NoMatch(1), t.onMeasurement(lock(0, 60_000, score = 47, windowMs = 12_000), null))
        assertEquals(SyncDecision.Unconfirmed(60_000), t.onMeasurement(lock(0, 60_000, score = 48, windowMs = 12_000), null))
    }
}
