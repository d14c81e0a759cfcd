/*
 * Consent lays out a heading, an optional update notice, the explanatory text, one button per
 * legal document and an Accept button that hands control back through onAccept, while Hint draws
 * small text in the secondary surface colour.
 */
package com.zalnovik.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The legal documents to read, and Accept. */
@Composable
fun Consent(onAccept: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(L("consent_title"), style = MaterialTheme.typography.headlineSmall)
        // Shown when the documents changed since the last acceptance.
        if (Legal.updated) Text(L("consent_updated"), color = MaterialTheme.colorScheme.primary)
        Text(L("consent_text"))
        // The buttons follow whatever Legal.docs holds, and Accept does not depend on any of them
        // having been opened.
        for (doc in Legal.docs) TextButton(onClick = { Legal.open(doc) }) { Text(doc.title) }
        // Accept only calls onAccept; nothing in this composable records the acceptance.
        Button(onClick = onAccept) { Text(L("accept")) }
    }
}

/** A small muted line. */
@Composable
fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
