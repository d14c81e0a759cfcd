package com.zalnovik.desktop

import com.calnodor.core.FingerprintIndex
import com.calnodor.core.HashList
import com.calnodor.core.Measurement
import com.calnodor.core.SyncConfig
import com.calnodor.core.SyncDecision
import com.calnodor.core.SyncTracker
import com.calnodor.core.WindowMatcher
import java.io.File
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Ecoute le micro en continu et applique les decisions du [SyncTracker] au lecteur de traduction :
 * saut pour se caler, leger accelere/ralenti quand l'ecart est petit.
 */
class Session(
    private val main: CoroutineDispatcher = Dispatchers.Swing,
    internal val output: () -> AudioOut = {
        try { SoundOut() } catch (e: Throwable) { NullOut() }   // pas de sortie son : on continue sans audio
    },
    private val hall: () -> Flow<MicWindow> = {
        // Debug : rejoue une capture de salle (WAV) à la place du micro.
        System.getenv("ZALNOVIK_HALL_WAV")?.let { MicListener.windowsFromWav(it) } ?: MicListener().windows()
    },
) {
    private val _state = MutableStateFlow(idleState())

    private fun idleState() = SessionState(
        syncStepMs = Library.syncStepMs,
        showDebug = Library.showDebug,
        latencyMs = Library.latencyMs,
    )

    val state: StateFlow<SessionState> = _state.asStateFlow()

    /** Journal des fenetres analysees et des decisions prises. */
    var log: (String) -> Unit = {}

    private var scope: CoroutineScope? = null
    private var player: TranslationPlayer? = null
    private var tracker = SyncTracker()
    private var locked = false
    internal var rate = 1.0
    private var rateKnown = false
    private var rateTrackers: List<Pair<Double, SyncTracker>> = emptyList()
    private var lostStreak = 0
    private var otherRateHits = 0
    private var nudgeJob: Job? = null

    // Apres un seek, l'ecart mesure ensuite sert a apprendre l'avance a donner au prochain seek.
    private var lastSyncAtMs: Long? = null
    private var seekLeadMs = 0L
    private var awaitingSeekResult = false

    private var candidatePending = false
    private var fullIndex: FingerprintIndex? = null
    private var partialPercent: Int? = null
    private var lastHandTarget: Long? = null
    private var lastHandTargetAt = 0L

    /** Position courante du lecteur, ou 0 tant qu'aucun titre n'est lance. */
    val playerPositionMs: Long get() = player?.positionMs ?: 0L

    fun start(titleId: String) {
        stop()
        val title = Library.get(titleId)
        if (title == null) {
            _state.value = SessionState(phase = Phase.ERROR, message = L("err_not_in_library"))
            return
        }
        tracker = SyncTracker()
        locked = false
        rate = 1.0
        rateKnown = false
        rateTrackers = WindowMatcher.SPEED_CANDIDATES.map { it to SyncTracker() }
        lastSyncAtMs = null
        awaitingSeekResult = false
        _state.value = idleState().copy(
            phase = Phase.PREPARING, titleId = title.id, titleName = title.name, movieFile = title.movieFile.ifBlank { null },
            manualOffsetMs = title.manualOffsetMs, message = L("msg_loading"),
            durationMs = title.durationMs, trackStream = title.translationStream,
        )
        // SupervisorJob keeps a failing child, such as the timeline or listener, from cancelling
        // its sibling. Errors go through fail().
        val s = CoroutineScope(SupervisorJob() + main)
        scope = s
        s.launch {
            try {
                // Load failures are caught below and shown as ERROR.
                fullIndex = if (title.ready) withContext(Dispatchers.IO) { Library.loadIndex(title.id) } else null
                val tracks = withContext(Dispatchers.IO) { audioTracksOf(title) }
                if (tracks.isEmpty()) error(L("err_no_audio_translation"))
                val player = TranslationPlayer(withContext(Dispatchers.IO) { output() })
                // The player is stored before prepare so that stop() or fail() can release it even
                // if prepare throws.
                this@Session.player = player
                player.prepare(File(title.translationFile), title.translationStream)
                _state.update { it.copy(phase = Phase.LISTENING, message = L("msg_keep_mic"), tracks = tracks) }
                launch { tickTimeline(player) }
                launch { listen(title.id, player) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    private fun fail(e: Throwable) {
        // Ends the timeline and the listener too, so neither goes on with the released player.
        scope?.cancel()
        player?.release()
        player = null
        _state.update { it.copy(phase = Phase.ERROR, message = e.message ?: e.toString()) }
    }

    fun stop() {
        // Cancelling the scope also ends any pending nudge, so only the reference needs clearing.
        scope?.cancel()
        scope = null
        nudgeJob = null
        player?.release()
        player = null
        locked = false
        fullIndex = null
        partialPercent = null
        _state.value = idleState()
    }

    /** Regle le pas de synchro, memorise dans la bibliotheque. */
    fun setSyncStep(ms: Long) {
        Library.syncStepMs = ms
        _state.update { it.copy(syncStepMs = ms) }
    }

    /** Affiche ou masque le panneau debug, memorise dans la bibliotheque. */
    fun setShowDebug(show: Boolean) {
        Library.showDebug = show
        _state.update { it.copy(showDebug = show) }
    }

    /**
     * « Ce n'est pas la bonne scène » : met en pause, oublie le calage et relance
     * la recherche du debit.
     */
    fun reportMismatch() {
        val p = player ?: return
        // Only meaningful while listening or playing; other phases are left unchanged.
        if (_state.value.phase != Phase.PLAYING && _state.value.phase != Phase.LISTENING) return
        cancelNudge(p)
        p.pause()
        tracker.reset()
        locked = false
        restartRateSearch()
        _state.update { it.copy(phase = Phase.LISTENING, message = L("msg_paused")) }
    }

    /**
     * Positionne la lecture a [filmMs] dans le film, saisi a la main, et passe en mode manuel.
     */
    fun setFilmPosition(filmMs: Long) {
        val p = player ?: return
        val s = _state.value
        if (s.phase != Phase.PLAYING && s.phase != Phase.LISTENING) return
        cancelNudge(p)
        tracker.reset()
        val target = filmMs.coerceIn(0L, s.durationMs.coerceAtLeast(0L))
        lastHandTarget = target
        lastHandTargetAt = monotonicMs()
        // A hand-set position fixes the rate search on the current rate, so the candidate trackers
        // stop competing.
        if (!rateKnown) {
            rateKnown = true
            p.setSpeed(rate.toFloat(), rate.toFloat())
        }
        candidatePending = false
        seekPlayer(p, target + s.manualOffsetMs + s.latencyMs)
        // The reset comes after seekPlayer: a hand seek must not teach the seek lead, because no
        // acoustic drift follows it.
        awaitingSeekResult = false
        if (!s.paused && !p.isPlaying) p.play()
        locked = true
        lastSyncAtMs = null
        _state.update { it.copy(
            phase = Phase.PLAYING, filmPositionMs = target,
            message = L("msg_position_set_by_hand"), manualMode = true, locked = true,
        ) }
    }

    fun togglePause() {
        val p = player ?: return
        val paused = !_state.value.paused
        if (paused) p.pause() else p.play()
        _state.update { it.copy(paused = paused) }
    }

    /** Avance ou recule de [deltaMs] depuis la derniere position saisie (si recente) ou la position courante. */
    fun seekBy(deltaMs: Long) {
        val s = _state.value
        val now = monotonicMs()
        // Repeated presses within 2 s stack on the last hand target, advanced by the elapsed time
        // unless paused, instead of on the timeline, which is refreshed only every 250 ms.
        val base = lastHandTarget?.takeIf { now - lastHandTargetAt < 2000L }
            ?.let { it + if (s.paused) 0L else now - lastHandTargetAt }
            ?: s.filmPositionMs
        setFilmPosition((base + deltaMs).coerceIn(0L, s.durationMs.coerceAtLeast(0L)))
    }

    fun toggleMute() {
        val p = player ?: return
        val muted = !_state.value.muted
        p.setMuted(muted)
        _state.update { it.copy(muted = muted) }
    }

    /** Decale le reglage manuel du titre de [deltaMs] et l'applique a la lecture. */
    fun nudgeManualOffset(deltaMs: Long) {
        val s = _state.value
        val id = s.titleId ?: return
        val m = s.manualOffsetMs + deltaMs
        Library.get(id)?.let { Library.put(it.copy(manualOffsetMs = m)) }
        _state.update { it.copy(manualOffsetMs = m) }
        shiftPlayback(deltaMs)
    }

    /** Ajuste la latence (de 0 a 1 s) et l'applique a la lecture. */
    fun nudgeLatency(deltaMs: Long) {
        val latency = (_state.value.latencyMs + deltaMs).coerceIn(0L, 1_000L)
        // The shift actually applied can be smaller than deltaMs when the latency hits 0 or 1 s.
        val applied = latency - _state.value.latencyMs
        Library.latencyMs = latency
        _state.update { it.copy(latencyMs = latency) }
        shiftPlayback(applied)
    }

    /** Change la piste de traduction et la memorise pour le titre. */
    fun switchTrack(stream: Int) {
        val p = player ?: return
        val s = _state.value
        val id = s.titleId ?: return
        val track = s.tracks.firstOrNull { it.stream == stream } ?: return
        p.selectAudio(stream)
        Library.get(id)?.let { Library.put(it.copy(translationStream = stream, translationLabel = track.label)) }
        _state.update { it.copy(
            trackStream = stream,
            message = L("msg_track", track.label),
        ) }
    }

    /** Quitte le mode manuel et rend la main a la synchro micro. */
    fun resumeAuto() {
        if (!_state.value.manualMode) return
        if (_state.value.paused) player?.play()
        tracker.reset()
        candidatePending = false
        _state.update { it.copy(manualMode = false, message = L("msg_keep_mic"), paused = false) }
    }

    /** Relance la recherche du debit sur tous les candidats. */
    private fun restartRateSearch() {
        rateKnown = false
        rateTrackers = WindowMatcher.SPEED_CANDIDATES.map { it to SyncTracker() }
        lostStreak = 0
        otherRateHits = 0
    }

    internal suspend fun tickTimeline(player: TranslationPlayer) {
        while (true) {
            delay(250)
            // A player error stops the timeline and moves the session to ERROR.
            player.error?.let { fail(it); return }
            val s = _state.value
            // The film position is derived from the player only once locked. It is floored at 0
            // because the offsets can exceed the player position.
            val film = if (locked) (player.positionMs - s.manualOffsetMs - s.latencyMs).coerceAtLeast(0) else 0L
            val stale = lastSyncAtMs?.let { ((monotonicMs() - it) / 1000).toInt() }
            _state.update { it.copy(filmPositionMs = film, secondsSinceSync = stale) }
        }
    }

    /** Cale le lecteur sur [targetMs], avance apprise comprise, et attend la mesure suivante. */
    private fun seekPlayer(player: TranslationPlayer, targetMs: Long) {
        // The learned lead is added on top of the target so the player lands where the film will
        // be once the seek has taken effect.
        player.seekTo(targetMs + seekLeadMs)
        awaitingSeekResult = true
    }

    /** Decale la lecture en cours de [deltaMs] une fois cale. */
    private fun shiftPlayback(deltaMs: Long) {
        val player = player ?: return
        // Before a lock the player position does not match the film, so shifts are only stored,
        // not applied.
        if (locked && deltaMs != 0L) seekPlayer(player, player.positionMs + deltaMs)
    }

    internal suspend fun listen(id: String, player: TranslationPlayer) {
        try {
            hall()
                .conflate()                       // garde la fenetre plus recente si le moteur est lent
                .collect { heard -> onWindow(id, player, heard) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e)
        }
    }

    /** Analyse une fenetre micro et applique la decision qui en sort. */
    private suspend fun onWindow(id: String, player: TranslationPlayer, heard: MicWindow) {
        val now = monotonicMs()
        // When not locked, or while a candidate is still unconfirmed, every window is analysed.
        // Once locked, windows are thinned to about one per sync step. The 200 ms margin keeps the
        // step from slipping by one window when windows arrive slightly early.
        val burst = !locked || candidatePending
        // This check comes before the manual-mode test, but in manual mode lastProcessedMs is not
        // updated, so the throttle does not drift.
        if (!burst && now - lastProcessedMs < state.value.syncStepMs - 200) return
        if (state.value.manualMode) return   // mode manuel : on n'analyse plus
        lastProcessedMs = now
        val index = withContext(Dispatchers.Default) { indexNow(id) }
        if (index == null) {
            _state.update { it.copy(message = L("msg_index_wait")) }
            return
        }
        val tail = heard.tail(SHORT_WINDOW_MS)
        // The 12 s window is only used before a lock, and only once the capture holds at least 12
        // s of samples. At 48 000 Hz that is 576 000 samples.
        val long = heard.takeIf { !locked && it.pcm.size >= it.sampleRate * LONG_WINDOW_MS / 1000 }
        // A silent window gets a one-entry hash list instead of fingerprints, which avoids useless
        // work.
        val silent = rmsDb(tail.pcm) < SILENCE_DB
        // Les empreintes se calculent hors du thread principal.
        val hashes = if (silent) HashList(1) else withContext(Dispatchers.Default) { windowHashes(tail) }
        val longHashes = if (long != null && !silent) withContext(Dispatchers.Default) { longWindowHashes(long) } else null
        val s = _state.value
        val r = rate
        val playerFilmClock = if (locked) {
            // Clock expressed as film position minus monotonic time scaled by the rate, so it
            // stays constant while playback runs at that rate and the tracker can compare it
            // across windows. With rate 1.0, player at 65 000 ms, offsets 0 and monotonic 40 000
            // ms, the clock is 25 000.
            player.positionMs - s.manualOffsetMs - s.latencyMs - Math.round(monotonicMs() * r)
        } else null
        // Until a first lock, every speed candidate gets its own tracker and is measured on the
        // same window. After that, only the chosen rate with the main tracker is measured.
        val candidates = if (!locked && !rateKnown) rateTrackers else listOf(r to tracker)
        val results: List<Pair<Measurement, WindowMatcher.Located>> = withContext(Dispatchers.Default) {
            windowResults(candidates, index, hashes, playerFilmClock, tail, long, longHashes)
        }
        // The first candidate seeds the result, so candidates must never be empty.
        // SPEED_CANDIDATES is assumed non-empty.
        var located = results[0].second
        var decision: SyncDecision = SyncDecision.NoMatch(0)
        var champion: Triple<Pair<Double, SyncTracker>, WindowMatcher.Located, SyncDecision>? = null
        candidates.forEachIndexed { i, candidate ->
            val (measurement, loc) = results[i]
            val dec = candidate.second.onMeasurement(measurement, playerFilmClock)
            // The decision shown follows the best-scoring candidate, while every tracker still
            // receives its own measurement.
            if (i == 0 || loc.score > located.score) { located = loc; decision = dec }
            // Only an initial-lock seek can choose a rate. The highest-scoring one wins, and its
            // tracker becomes the main tracker.
            if (!locked && dec is SyncDecision.Seek && dec.initialLock &&
                (champion == null || loc.score > champion!!.second.score)) champion = Triple(candidate, loc, dec)
        }
        champion?.let { (winner, loc, dec) ->             // premier calage : le meilleur debit candidat est retenu
            located = loc; decision = dec
            rate = winner.first; rateKnown = true; tracker = winner.second
            // Both speeds are set to the new rate right away so playback starts at the film's pace
            // without waiting for a nudge.
            player.setSpeed(rate.toFloat(), rate.toFloat())      // calage immediat au nouveau debit
        }
        // Cale mais plus rien ne correspond : peut-etre un autre debit.
        if (locked && (decision is SyncDecision.Unconfirmed || decision is SyncDecision.NoMatch)) {
            lostStreak++
            if (lostStreak >= 5) {
                // Rates are compared with a tolerance because candidates are doubles.
                val others = WindowMatcher.SPEED_CANDIDATES.filter { abs(it - rate) > 1e-6 }
                val best = withContext(Dispatchers.Default) {
                    bestScore(others, index, hashes)
                }
                // Another rate counts only if it scores at least 56 and at least three times the
                // current score. Any weaker window resets the count, so two hits must come in a
                // row.
                otherRateHits = if (best >= maxOf(56, located.score * 3)) otherRateHits + 1 else 0
                if (otherRateHits >= 2) {               // un autre debit l'emporte deux fois de suite
                    // Unlocking here sends the next windows back into burst mode across all
                    // candidates.
                    locked = false; tracker.reset(); restartRateSearch()
                }
            }
        } else {
            lostStreak = 0; otherRateHits = 0
        }
        log(
            "window rate=${"%.4f".format(Locale.ROOT, rate)} pos=${located.positionMs ?: -1L} score=${located.score} " +
                "level=${rmsDb(tail.pcm)}dB player=${player.positionMs} decision=$decision",
        )
        handle(decision, player, located.score)
    }

    private var lastProcessedMs = 0L

    /** Index complet s'il est charge, sinon l'index partiel en cours de construction. */
    private fun indexNow(id: String): FingerprintIndex? {
        fullIndex?.let { return it }
        Indexer.latest(id)?.let { partial ->
            val progress = Indexer.progress.value[id]
            // A missing progress entry shows as 0 %.
            partialPercent = ((progress?.fraction ?: 0f) * 100).toInt()
            return partial
        }
        // When the title is not ready and no partial index exists, null makes the caller show the
        // wait message.
        if (Library.get(id)?.ready != true) return null
        partialPercent = null
        return Library.loadIndex(id).also { fullIndex = it }
    }

    private fun handle(decision: SyncDecision, player: TranslationPlayer, score: Int) {
        // candidatePending stays set while the tracker awaits confirmation, which keeps burst
        // analysis going even when locked.
        candidatePending = decision is SyncDecision.Unconfirmed
        when (decision) {
            is SyncDecision.Seek -> {
                cancelNudge(player)
                val s = _state.value
                // Inverse of the player film clock: adds the scaled monotonic time back to get the
                // film position right now, so time spent between capture and this line is not
                // lost.
                val filmNow = decision.filmClockMs + Math.round(monotonicMs() * rate)
                seekPlayer(player, filmNow + s.manualOffsetMs + s.latencyMs)
                lastSyncAtMs = monotonicMs()
                // Play is only called on the initial lock. Later corrective seeks keep the current
                // pause state.
                if (decision.initialLock) player.play()
                locked = true
                _state.update {
                    it.copy(
                        phase = Phase.PLAYING,
                        lastDriftMs = decision.driftMs,
                        lastScore = score,
                        misses = 0,
                        versionDiffers = it.versionDiffers || decision.versionJump,
                        message = when {
                            decision.initialLock && abs(rate - 1.0) > 0.01 -> {
                                val faster = rate < 1.0
                                L(if (faster) "msg_locked_faster" else "msg_locked_slower",
                                    Math.round(abs(1 / rate - 1.0) * 100).toInt())
                            }
                            decision.initialLock -> L("msg_locked")
                            decision.versionJump -> L("msg_version_jump")
                            else -> L("msg_correction", seconds(decision.driftMs))
                        },
                        locked = true,
                    )
                }
            }
            is SyncDecision.Nudge -> {
                learnSeekLead(decision.driftMs)
                lastSyncAtMs = monotonicMs()
                // Un nouvel ordre remplace le precedent (pas d'empilement de coroutines).
                cancelNudge(player)
                // The first speed is the nudged one and the second the base rate. A new nudge
                // cancels the running one before starting.
                player.setSpeed((rate * decision.speed).toFloat(), rate.toFloat())
                nudgeJob = scope?.launch {
                    delay(decision.durationMs)
                    player.setSpeed(rate.toFloat(), rate.toFloat())
                }
                _state.update { it.copy(lastDriftMs = decision.driftMs, lastScore = score, misses = 0) }
            }
            is SyncDecision.InSync -> {
                learnSeekLead(decision.driftMs)
                lastSyncAtMs = monotonicMs()
                cancelNudge(player)
                _state.update { it.copy(lastDriftMs = decision.driftMs, lastScore = score, misses = 0) }
            }
            is SyncDecision.Unconfirmed      -> _state.update {
                it.copy(lastScore = score, misses = 0,
                    message = if (locked) it.message else L("msg_checking")) }
            is SyncDecision.NoMatch          -> _state.update {
                // En recherche : progression de l'index partiel s'il y en a une.
                // Cale : avertissement apres trop de fenetres sans correspondance.
                val message = if (!locked)
                    partialPercent?.let { L("msg_index_partial", it) } ?: L("msg_keep_mic")
                else if (decision.consecutiveMisses >= MISSES_BEFORE_WARNING)
                    L("msg_hard_to_hear") else it.message
                it.copy(lastScore = score, message = message, misses = decision.consecutiveMisses)
            }
        }
    }

    /** Apprend (lissé) l'écart rattrapé par le dernier seek, pour compenser le prochain atterrissage. */
    private fun learnSeekLead(driftMs: Long) {
        // A drift measured without a seek pending says nothing about seek lag, so it is ignored.
        if (!awaitingSeekResult) return
        awaitingSeekResult = false
        // Only the first drift measured after a seek counts, and only three quarters of it is
        // added, which smooths the lead. The lead stays between 0 and 1.5 s, so a negative drift
        // can never make seeks land behind the target.
        seekLeadMs = (seekLeadMs + driftMs * 3 / 4).coerceIn(0L, 1_500L)
    }

    private fun cancelNudge(player: TranslationPlayer) {
        // Restoring the base speed only when a nudge was still running leaves any speed set
        // elsewhere intact.
        if (nudgeJob?.isActive == true) { nudgeJob?.cancel(); player.setSpeed(rate.toFloat(), rate.toFloat()) }
        nudgeJob = null
    }

    /** Niveau RMS de [pcm] en dB pleine echelle. */
    private fun rmsDb(pcm: ShortArray): Int {
        var sum = 0.0
        for (s in pcm) sum += s * s.toDouble()
        // The divisor is at least 1, so an empty buffer gives 0 instead of NaN. The result is then
        // floored at 1e-9, so silence reads -180 dB instead of minus infinity.
        val rms = sqrt(sum / pcm.size.coerceAtLeast(1)) / 32_768.0
        return (20 * log10(rms.coerceAtLeast(1e-9))).toInt()
    }

internal companion object {
    /** Duree de la fenetre courte analysee (ms). */
    const val SHORT_WINDOW_MS = 4_000
    /** Niveau sous lequel une fenetre est consideree silencieuse (dB). */
    const val SILENCE_DB = -73
    /** Duree de la fenetre longue utilisee tant que rien n'est cale (ms). */
    const val LONG_WINDOW_MS = 12_000
    /**
     * Read from a default SyncConfig instance when the companion object is initialised.
     */
    val LONG_WINDOW_MIN_SCORE = SyncConfig().longWindowMinScore
    /** Fenetres sans correspondance avant d'avertir que le son est difficile a entendre. */
    const val MISSES_BEFORE_WARNING = 5
}

}
