/*
 * Adds a title from two user-picked files. Each file is probed for its audio tracks, a track is
 * picked from each, and a name is entered. Each Source holds the Compose state of one file.
 * choose() opens a Swing dialog, probes the file on the IO dispatcher and fills the Source only
 * when tracks are found, preselecting the first. The Add button stays disabled until a name and
 * both tracks exist. importTitle then builds the Title, stores it in Library and starts Indexer,
 * and the screen leaves through onBack.
 */
package com.zalnovik.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A chosen file, its audio tracks and the picked one. */
private class Source {
    /**
     * After a successful probe all three are written together, so file stays null until its tracks
     * are known. SourcePicker's choices change track afterwards.
     */
    val file = mutableStateOf<File?>(null)
    val tracks = mutableStateOf<List<AudioTrack>>(emptyList())
    val track = mutableStateOf<AudioTrack?>(null)
}

/** Adds a title from a film file (the reference heard in the hall) and a translation file. */
@Composable
fun ImportScreen(onBack: () -> Unit) {
    // remember keeps the sources, name and error across recompositions, but they are lost once the
    // screen leaves composition, for example after onBack.
    val film = remember { Source() }
    val translation = remember { Source() }
    var name by remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // onChosen runs only after the probe succeeds, so a film without audio never sets the name.
    fun choose(source: Source, onChosen: (File) -> Unit = {}) {
        // A cancelled dialog returns here, before the previous error is cleared.
        val file = chooseFile() ?: return
        error.value = null
        scope.launch {
            // Probed off the UI thread; mistakes are shown, never thrown.
            try {
                val tracks = withContext(Dispatchers.IO) { MediaInspector.audioTracks(file) }
                // An empty track list is turned into an IOException so it reaches the same catch
                // and appears as the error text.
                if (tracks.isEmpty()) throw IOException(L("err_no_audio", file.name))
                source.file.value = file
                source.tracks.value = tracks
                // The first track is the default; the choices under the picker can change it.
                source.track.value = tracks.first()
                onChosen(file)
            } catch (e: IOException) {
                error.value = e.message
            }
        }
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(onClick = onBack) { Text(L("back")) }
        // Picking a film overwrites the name with the file's base name even if one was typed:
        // "Night.mkv" gives "Night".
        SourcePicker(L("import_film"), film) { choose(film) { name = it.nameWithoutExtension } }
        SourcePicker(L("import_translation"), translation) { choose(translation) }
        OutlinedTextField(name, { name = it }, label = { Text(L("import_name")) }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val reference = film.track.value
        val track = translation.track.value
        // The file !! calls hold because choose() sets a track only together with its file.
        Button(
            enabled = name.isNotBlank() && reference != null && track != null,
            onClick = {
                importTitle(name.trim(), film.file.value!!, reference!!, translation.file.value!!, track!!)
                onBack()
            },
        ) { Text(L("import_add")) }
    }
}

@Composable
private fun SourcePicker(label: String, source: Source, onChoose: () -> Unit) {
    Text(label, style = MaterialTheme.typography.titleMedium)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onChoose) { Text(L("import_choose")) }
        Text(source.file.value?.path ?: "")
    }
    val picked: MutableState<AudioTrack?> = source.track
    // Each track becomes a Choice marked when it equals the picked one; a click writes straight
    // into source.track, which the Add button reads.
    for (t in source.tracks.value) Choice(t.label, picked.value == t) { picked.value = t }
}

/** A file dialog whose path can be typed; null when cancelled. */
private fun chooseFile(): File? {
    val chooser = JFileChooser()
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/** Puts the new title in the library and starts indexing its film's reference track. */
internal fun importTitle(name: String, movie: File, reference: AudioTrack, translation: File, track: AudioTrack): Title {
    // The title gets a fresh random id and ready = false, and its duration comes from the film's
    // reference track, not from the translation.
    val title = Title(
        id = UUID.randomUUID().toString(), name = name,
        movieFile = movie.path, referenceStream = reference.stream,
        translationFile = translation.path, translationStream = track.stream,
        translationLabel = track.label, durationMs = reference.durationMs, ready = false,
    )
    // The title is stored before indexing starts, so the library lists it while its index is still
    // being built.
    Library.put(title)
    Indexer.start(title)
    return title
}
