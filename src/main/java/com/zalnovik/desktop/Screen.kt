/*
 * Enumerates five screens as plain constants with no attached data.
 */
package com.zalnovik.desktop

enum class Screen { LIBRARY, IMPORT, SESSION, PACK, SETTINGS }
