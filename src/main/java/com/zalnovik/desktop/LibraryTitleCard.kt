/*
 * Renders one library entry as a row: the title's name and translation label, then a status area
 * chosen from the indexing progress, and a remove button on the right. The status shows a failure
 * message, a percentage with a progress bar, or a tap hint when there is no progress at all.
 */
package com.zalnovik.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.LibraryTitleCard(title: Title, progress: IndexProgress?) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title.name, fontWeight = FontWeight.ExtraBold)
            Text(L("library_translation", title.translationLabel),
                style = MaterialTheme.typography.bodySmall)
            // The error case is checked first, so a progress value that carries both an error and
            // a fraction shows only the failure text.
            when {
                progress?.error != null -> Text(
                    L("preparing_failed", progress.error),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
                progress != null -> {
                    // The fraction is scaled to a percentage and truncated, so 0.456 displays as
                    // 45.
                    Text(L("preparing_progress", (progress.fraction * 100).toInt()),
                        style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(
                        progress = { progress.fraction },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                    // Once some progress exists, hint that the title can already be started.
                    if (progress.fraction > 0) {
                        Hint(L("preparing_can_start"))
                    }
                }
                else -> Hint(L("library_tap"))
            }
        }
        // Removing a title cancels its indexing as well as dropping it from the library.
        TextButton(onClick = {
            Indexer.cancel(title.id)
            Library.remove(title.id)
        }) { Text(L("remove")) }
    }
}
