/*
 * Shows the library as a scrolling list of cards under a row of buttons for import, pack and
 * settings. Library.titles and Indexer.progress are collected as Compose state, so the list and
 * each card's progress redraw whenever either flow emits. Clicking a card passes that title's id
 * to onStart.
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
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The titles by name; a click starts one, also while it is being indexed. */
@Composable
fun LibraryScreen(onStart: (String) -> Unit, onImport: () -> Unit, onPack: () -> Unit, onSettings: () -> Unit) {
    val titles by Library.titles.collectAsState()
    val progress by Indexer.progress.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onImport) { Text(L("library_import")) }
            OutlinedButton(onClick = onPack) { Text(L("library_pack")) }
            OutlinedButton(onClick = onSettings) { Text(L("settings")) }
        }
        // An empty library still shows the button row, with only a hint below it.
        if (titles.isEmpty()) Hint(L("library_empty"))
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // sortedWith returns a sorted copy on every recomposition and leaves the collected
            // list as it is.
            for (title in titles.sortedWith(TitleNameComparator())) {
                Card(onClick = { onStart(title.id) }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // Progress is looked up by title id; a title without an entry gets null.
                    LibraryTitleCard(title, progress[title.id])
                }
            }
        }
    }
}
