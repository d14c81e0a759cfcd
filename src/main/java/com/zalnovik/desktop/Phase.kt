/*
 * Enumerates five phases as bare constants with no attached behavior.
 */
package com.zalnovik.desktop

enum class Phase { IDLE, PREPARING, LISTENING, PLAYING, ERROR }
