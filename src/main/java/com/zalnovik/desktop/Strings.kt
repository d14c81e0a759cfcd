/*
 * Loads localized format strings from the bundled strings.json once and picks a language table
 * from the default locale. Strings.get and L look up and format them, and seconds and clock format
 * times with them.
 */
package com.zalnovik.desktop

import java.util.Locale
import kotlin.math.abs

import org.json.JSONObject

object Strings {
    /**
     * The !! throws when the resource is missing, at first use of Strings.
     */
    private val all: JSONObject =
        Strings::class.java.getResourceAsStream("/strings.json")!!
            .bufferedReader().readText().let { JSONObject(it) }
    /**
     * Falls back to "en" when the JSON has no table for the locale's language.
     */
    val lang: String =
        Locale.getDefault().language.let { if (all.has(it)) it else "en" }
    private val table: JSONObject = all.getJSONObject(lang)
    private val fallback: JSONObject = all.getJSONObject("en")

    fun get(key: String, vararg args: Any): String {
        // Looks up the locale table first, then English, then returns the key itself.
        val fmt = table.optString(key, fallback.optString(key, key))
        // Formats only when arguments are given, so a literal % in a plain string never makes
        // format throw.
        return if (args.isEmpty()) fmt else String.format(Locale.getDefault(), fmt, *args)
    }
}

fun L(key: String, vararg args: Any): String =
    Strings.get(key, *args)

fun seconds(ms: Long, signed: Boolean = true): String {
    val sign = when {
        !signed -> ""
        ms > 0 -> "+"
        ms < 0 -> "\u2212" // typographic minus
        else -> ""
    }
    // Unsigned whole seconds drop the decimal, so 5000 gives "5" and 1500 gives "1.5". Signed
    // values always keep one decimal, so −1500 gives a minus and "1.5".
    val digits = if (!signed && ms % 1000 == 0L) 0 else 1
    val value = "%.${digits}f".format(Locale.getDefault(), abs(ms) / 1000.0)
    return "$sign${L("seconds_value", value)}"
}

fun clock(ms: Long): String {
    // Negative input is clamped to zero. For example, 3725000 ms gives 3725 s and "1:02:05", while
    // 65000 ms gives "1:05".
    val total = ms.coerceAtLeast(0) / 1000
    return if (total >= 3600)
        "%d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
    else
        "%d:%02d".format(total / 60, total % 60)
}
