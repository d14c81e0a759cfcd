/*
 * Checks how Indexer.pieces splits a duration: an hour gives 30 pieces ending with a 120 s one, 60
 * s gives two of 30 s, 100 s can end with a 1 ms piece, and zero gives one empty last piece.
 */
package com.zalnovik.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IndexerTest {
    private fun spans(durationMs: Long, workers: Int) =
        Indexer.pieces(durationMs, workers).map { Triple(it.startMs, it.endMs, it.last) }

    @Test
    fun `pieces are 30 to 120 s and the last ends at the duration`() {
        val hour = spans(3_600_000, 3)
        assertEquals(30, hour.size)
        assertEquals(Triple(3_480_000L, 3_600_000L, true), hour.last())
        assertEquals(listOf(Triple(0L, 30_000L, false), Triple(30_000L, 60_000L, true)), spans(60_000, 3))
        assertEquals(Triple(99_999L, 100_000L, true), spans(100_000, 1).last())
        assertEquals(listOf(Triple(0L, 0L, true)), spans(0, 2))
    }
}
