package com.zalnovik.desktop

/** Indexing progress, with an optional error message. */
data class IndexProgress(val fraction: Float, val error: String? = null)
