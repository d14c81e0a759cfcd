/*
 * Draws the settings page from the session's state flow and sends each change back through the
 * session or Library. Device choices are read once from Devices, held in local state seeded from
 * Library, and written to both on each click. Sync step, latency and the debug switch keep no
 * local copy, so their controls change only when the session publishes a new state. Each radio
 * list is built from Choice rows, and each section is titled with Heading.
 */
package com.zalnovik.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Devices, sync step, latency, debug panel and the legal documents. */
@Composable
fun SettingsScreen(session: Session, onBack: () -> Unit) {
    val state by session.state.collectAsState()
    // The selection is drawn from this local copy, seeded once from Library; the click handler
    // writes both, so they stay equal while the screen is shown.
    var input by remember { mutableStateOf(Library.inputDevice) }
    var output by remember { mutableStateOf(Library.outputDevice) }
    // Read once while the screen stays composed, so a device attached later shows only after the
    // screen is opened again.
    val inputs = remember { Devices.inputs() }
    val outputs = remember { Devices.outputs() }
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(onClick = onBack) { Text(L("back")) }
        Heading(L("settings_input"))
        // Empty means the system default, the only choice where no device is listed.
        for (name in listOf("") + inputs) Choice(name.ifEmpty { L("settings_default") }, input == name) {
            input = name; Library.inputDevice = name
        }
        Heading(L("settings_output"))
        // Same scheme as the inputs: a leading empty name stands for the default.
        for (name in listOf("") + outputs) Choice(name.ifEmpty { L("settings_default") }, output == name) {
            output = name; Library.outputDevice = name
        }
        Heading(L("settings_sync_step"))
        // The radio marked is the one equal to state.syncStepMs, so a stored step other than 1, 2
        // or 5 s leaves all three unmarked.
        for (ms in listOf(1_000L, 2_000L, 5_000L)) Choice(seconds(ms, signed = false), state.syncStepMs == ms) {
            session.setSyncStep(ms)
        }
        Heading(L("settings_latency"))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { session.nudgeLatency(-50) }) { Text("\u2212") }
            // Shown from the session state, so the figure changes only once nudgeLatency has
            // produced a new state; each press passes 50 down or up.
            Text(seconds(state.latencyMs, signed = false))
            OutlinedButton(onClick = { session.nudgeLatency(50) }) { Text("+") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Switch(checked = state.showDebug, onCheckedChange = { session.setShowDebug(it) })
            Text(L("settings_debug"))
        }
        Heading(L("settings_legal"))
        for (doc in Legal.docs) TextButton(onClick = { Legal.open(doc) }) { Text(doc.title) }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** A radio row; the whole row selects. */
@Composable
internal fun Choice(text: String, selected: Boolean, onSelect: () -> Unit) {
    // Both the row's selectable modifier and the RadioButton call onSelect, so a click on either
    // the button or the text selects.
    Row(
        Modifier.selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(text)
    }
}
