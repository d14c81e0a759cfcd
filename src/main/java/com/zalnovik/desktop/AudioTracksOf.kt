package com.zalnovik.desktop

import java.io.File

/** The audio tracks in [title]'s translation file, probed via [MediaInspector]. */
suspend fun audioTracksOf(title: Title): List<AudioTrack> =
    MediaInspector.audioTracks(File(title.translationFile))
