package com.zalnovik.desktop

/** One loaded movie and its translation. */
data class Title(
    val id: String,
    val name: String,
    val movieFile: String,
    val referenceStream: Int,
    val translationFile: String,
    val translationStream: Int,
    val translationLabel: String,
    val durationMs: Long,
    val manualOffsetMs: Long = 0,
    val ready: Boolean = true,
)
