package com.zalnovik.desktop

import java.util.Locale

data class AudioTrack(
    val ordinal: Int,
    val stream: Int,
    val language: String?,
    val codec: String,
    val channels: Int,
    val durationMs: Long,
) {
    /**
     * Human-readable track label with the language shown by its display
     * name in the default locale. A missing, blank or `und` tag is shown
     * as unknown.
     */
    val label: String get() {
        // Blank tags and "und" fall through to the unknown label, like a null tag.
        val lang = language?.takeIf { it.isNotBlank() && it != "und" }.let { tag ->
            when {
                // If the locale has no display name for the tag, the raw tag is shown.
                tag != null -> Locale.forLanguageTag(tag)
                    .getDisplayLanguage(Locale.getDefault())
                    .ifBlank { tag }
                else -> L("lang_unknown")
            }
        }
        // Ordinal is zero-based here, so the label numbers tracks from 1.
        return L("track_label", ordinal + 1, lang, codec.uppercase(), channels)
    }
}
