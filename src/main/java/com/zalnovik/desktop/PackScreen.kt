/*
 * Lets the user paste a pack link, open it in the background with a progress bar, review the title
 * it holds and then add that title. Three states drive the view: progress is non-null while an
 * open runs, error holds a failure message and opened holds the result. openPack runs on the IO
 * dispatcher and is handed all three. The title reaches Library only when Add is pressed after
 * opening.
 */
package com.zalnovik.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Opens a pack from a link, then adds its title to the library. */
@Composable
fun PackScreen(onBack: () -> Unit) {
    var text by remember { mutableStateOf("") }
    // A null value means idle. Any value marks an open as under way, which also disables the Open
    // button.
    val progress = remember { mutableStateOf<Float?>(null) }
    val opened = remember { mutableStateOf<Packs.Opened?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onBack) { Text(L("back")) }
        OutlinedTextField(text, { text = it }, label = { Text(L("pack_link")) }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        // The button stays disabled for blank text and while progress is set, which keeps a second
        // open from starting.
        Button(
            enabled = text.isNotBlank() && progress.value == null,
            onClick = {
                error.value = null
                opened.value = null
                progress.value = 0f
                scope.launch(Dispatchers.IO) { openPack(Packs.Link(text.trim()), progress, opened, error) }
            },
        ) { Text(L("pack_open")) }
        progress.value?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        opened.value?.let { o ->
            Text(o.title.name, fontWeight = FontWeight.ExtraBold)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(L("library_translation", o.title.translationLabel))
                Text(clock(o.title.durationMs))
            }
            // Adding is a separate step: a pack that was opened but never added is not put in the
            // library by this screen.
            Button(onClick = { Library.put(o.title); onBack() }) { Text(L("pack_add")) }
        }
    }
}
