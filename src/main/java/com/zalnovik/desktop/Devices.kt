/*
 * Finds javax.sound mixers offering capture or playback lines of a requested class, lists them by
 * name, and looks one up by exact name.
 */
package com.zalnovik.desktop

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

/** Enumerates javax.sound capture/render devices by Mixer name. */
object Devices {
    private fun mixers(line: Class<*>): List<Mixer.Info> =
        AudioSystem.getMixerInfo().filter { info ->
            runCatching {
                // Both target and source lines are checked; a mixer whose query throws counts as
                // not matching.
                AudioSystem.getMixer(info).targetLineInfo.any { line.isAssignableFrom(it.lineClass) } ||
                    AudioSystem.getMixer(info).sourceLineInfo.any { line.isAssignableFrom(it.lineClass) }
            }.getOrDefault(false)
        }

    /**
     * Duplicate names collapse to one entry; mixer() returns the first mixer with that name.
     */
    fun inputs(): List<String> = mixers(TargetDataLine::class.java).map { it.name }.distinct()
    fun outputs(): List<String> = mixers(SourceDataLine::class.java).map { it.name }.distinct()

    fun mixer(name: String): Mixer? {
        if (name.isEmpty()) return null
        val info = AudioSystem.getMixerInfo().firstOrNull { it.name == name } ?: return null
        return AudioSystem.getMixer(info)
    }
}
