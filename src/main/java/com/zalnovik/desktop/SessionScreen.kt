/*
 * Shows a running session: title, phase, message, stop and settings buttons, then the position and
 * sync hints. Below them are controls for muting, seeking, typing a position, manual play, offset
 * and track choice, and a still from the film. Everything reads one collected snapshot of
 * session.state and acts by calling Session methods. In the error phase only the header shows and
 * Stop is labelled Back. FilmFrame opens one frame reader per movie path, closes it when the frame
 * leaves composition, and reloads the image only when the whole second of position changes.
 */
package com.zalnovik.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The running session: where the film is, and every control the session offers. */
@Composable
fun SessionScreen(session: Session, onSettings: () -> Unit) {
    val s by session.state.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(s.titleName, style = MaterialTheme.typography.headlineSmall)
        // The string key is built from the phase name, so Phase.ERROR looks up "phase_error" and
        // each phase needs a matching string.
        Text(L("phase_" + s.phase.name.lowercase()), fontWeight = FontWeight.Bold)
        Text(s.message, color = if (s.phase == Phase.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { session.stop() }) { Text(L(if (s.phase == Phase.ERROR) "back" else "session_stop")) }
            OutlinedButton(onClick = onSettings) { Text(L("settings")) }
        }
        // Returning from the Column lambda skips everything below, so an error shows only the
        // header and the two buttons.
        if (s.phase == Phase.ERROR) return@Column
        Text(L("session_position", clock(s.filmPositionMs), clock(s.durationMs)))
        s.secondsSinceSync?.let { Hint(L("session_synced", it)) }
        if (s.versionDiffers) Text(L("session_version_differs"), color = MaterialTheme.colorScheme.error)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { session.reportMismatch() }) { Text(L("session_mismatch")) }
            OutlinedButton(onClick = { session.toggleMute() }) { Text(L(if (s.muted) "unmute" else "mute")) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Four fixed jumps, each passed to seekBy as a signed millisecond delta and labelled
            // with seconds().
            for (delta in listOf(-5_000L, -1_000L, 1_000L, 5_000L)) {
                OutlinedButton(onClick = { session.seekBy(delta) }) { Text(seconds(delta)) }
            }
        }
        PositionField(session)
        // Play/pause and the return to automatic sync appear only in manual mode.
        if (s.manualMode) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { session.togglePause() }) { Text(L(if (s.paused) "play" else "pause")) }
            OutlinedButton(onClick = { session.resumeAuto() }) { Text(L("session_auto")) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is labelled with the Unicode minus sign, and each press shifts the manual
            // offset by 100 ms; the + button does the same the other way.
            OutlinedButton(onClick = { session.nudgeManualOffset(-100) }) { Text("\u2212") }
            Text(L("session_offset", seconds(s.manualOffsetMs)))
            OutlinedButton(onClick = { session.nudgeManualOffset(100) }) { Text("+") }
        }
        // A track is shown as selected when its stream equals the state's trackStream.
        for (t in s.tracks) Choice(t.label, t.stream == s.trackStream) { session.switchTrack(t.stream) }
        s.movieFile?.let { FilmFrame(it, s.filmPositionMs) }
        // The player position is read straight off the session rather than from the state
        // snapshot.
        if (s.showDebug) Hint(
            "drift=${s.lastDriftMs} score=${s.lastScore} misses=${s.misses} locked=${s.locked} " +
                "player=${session.playerPositionMs}",
        )
    }
}

/** Typed film position (h:mm:ss or m:ss), sent with Set. */
@Composable
private fun PositionField(session: Session) {
    var text by remember { mutableStateOf("") }
    var bad by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Editing clears the error mark, so it comes back only after another failed Set.
        OutlinedTextField(text, { text = it; bad = false }, label = { Text(L("session_position_field")) },
            singleLine = true, isError = bad, modifier = Modifier.width(200.dp))
        // Unparseable text marks the field as bad, while valid text goes to setFilmPosition. The
        // typed text is kept in both cases.
        Button(onClick = { parseClock(text)?.let { session.setFilmPosition(it) } ?: run { bad = true } }) {
            Text(L("session_set"))
        }
    }
    if (bad) Text(L("err_bad_position"), color = MaterialTheme.colorScheme.error)
}

/** "h:mm:ss" or "m:ss" in ms; null when the text is neither. */
private fun parseClock(text: String): Long? {
    // A part that isn't a number returns null from the whole function through the non-local return
    // in map's lambda, so "1:xx" gives null.
    val parts = text.trim().split(":").map { it.toLongOrNull() ?: return null }
    // A single number such as "5" is rejected, and so is "1:75" because of the 75. The first part
    // has no upper limit, so "90:00" means 90 minutes.
    if (parts.size !in 2..3 || parts.any { it < 0 } || parts.drop(1).any { it >= 60 }) return null
    // For example, "1:02:03" folds to (1 * 60 + 2) * 60 + 3 = 3723 seconds, which is 3,723,000 ms.
    return parts.fold(0L) { acc, p -> acc * 60 + p } * 1000
}

/** The film's frame near [positionMs], read off the UI thread as the position moves on. */
@Composable
private fun FilmFrame(movie: String, positionMs: Long) {
    // The reader is keyed by path, so a new movie gets a new reader, and the DisposableEffect
    // keyed on it closes the old one.
    val frames = remember(movie) { FilmFrames(File(movie)) }
    DisposableEffect(frames) { onDispose { frames.close() } }
    // The image is also keyed by movie, so a new film starts with no picture rather than the old
    // one.
    var image by remember(movie) { mutableStateOf<ImageBitmap?>(null) }
    // Integer division makes 61,900 ms into second 61, so position changes within one second don't
    // reload the frame.
    val second = positionMs / 1000
    LaunchedEffect(frames, second) {
        // The frame is taken at the whole second, 61,000 ms in that example. A failed read gives
        // null and removes the picture rather than throwing.
        image = withContext(Dispatchers.IO) { runCatching { frames.frameAt(second * 1000) }.getOrNull() }
            ?.toComposeImageBitmap()
    }
    image?.let { Image(it, contentDescription = null, modifier = Modifier.height(200.dp)) }
}
