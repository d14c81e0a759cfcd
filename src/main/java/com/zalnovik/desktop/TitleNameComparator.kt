package com.zalnovik.desktop

import java.util.Comparator

/** Orders titles by their lower-cased name. */
class TitleNameComparator : Comparator<Title> {
    /**
     * Case-insensitive, so "apple" and "Apple" compare as equal.
     */
    override fun compare(a: Title, b: Title) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
