package com.calnodor.core

/** Parallel growable arrays of int hashes + frame positions. Not thread-safe — one writer. */
class HashList(initialCapacity: Int = 1024) {
    var hashes = IntArray(initialCapacity); private set
    var frames = IntArray(initialCapacity); private set
    var size = 0; private set

    fun add(hash: Int, frame: Int) {
        if (size == hashes.size) {
            // Doubling from at least 1 keeps growth amortised even when initialCapacity is 0.
            hashes = hashes.copyOf(maxOf(size * 2, 1))
            frames = frames.copyOf(maxOf(size * 2, 1))
        }
        hashes[size] = hash
        frames[size] = frame
        size++
    }
}
