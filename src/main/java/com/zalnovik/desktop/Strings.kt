package com.zalnovik.desktop

import java.util.Locale

import org.json.JSONObject

object Strings {
    private val all: JSONObject =
        Strings::class.java.getResourceAsStream("/strings.json")!!
            .bufferedReader().readText().let { JSONObject(it) }
    val lang: String =
        Locale.getDefault().language.let { if (all.has(it)) it else "en" }
    private val table: JSONObject = all.getJSONObject(lang)
    private val fallback: JSONObject = all.getJSONObject("en")

    fun get(key: String, vararg args: Any): String {
        // Lookup order: current language, then English, then the key itself.
        val fmt = table.optString(key, fallback.optString(key, key))
        return if (args.isEmpty()) fmt else String.format(Locale.getDefault(), fmt, *args)
    }
}
