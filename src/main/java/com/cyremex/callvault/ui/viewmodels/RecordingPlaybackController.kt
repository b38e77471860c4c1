package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The one [MediaPlayer] behind the recordings list, the full player and the clip screen, so
 * starting one recording always stops the one before it.
 *
 * Everything runs on the thread that calls it (the main thread): the player's callbacks arrive
 * on the looper it was created on, and the position ticker runs in [scope]. [state] is what the
 * screens draw: which recording is loaded, what the player is doing and where it is.
 */
class RecordingPlaybackController(
    private val context: Context,
    private val scope: CoroutineScope,
) {

    /** What the player is doing with [PlaybackState.activeUri]. */
    enum class Phase {
        /** Nothing loaded. */
        IDLE,

        /** The file is being prepared; input waits until it is ready. */
        LOADING,
        PLAYING,
        PAUSED,

        /** Played to the end; the recording stays the active one. */
        COMPLETED,

        /** The file could not be opened or played. */
        ERROR,
    }

    /**
     * A snapshot of the player. [positionMs] and [durationMs] are 0 until the file is prepared;
     * [speed] is one of [PlaybackControls.SPEEDS].
     */
    data class PlaybackState(
        val activeUri: Uri? = null,
        val phase: Phase = Phase.IDLE,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val speed: Float = PlaybackControls.SPEEDS.first(),
    )

    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    private var prepared = false

    // Where playback starts once the prepare finishes.
    private var pendingStartMs = 0L
    private var ticker: Job? = null

    /**
     * Plays [uri] from [fromMs]. The loaded recording seeks and plays on; any other recording
     * replaces it.
     */
    fun play(uri: Uri, fromMs: Long = 0L) {
        val current = _state.value
        if (current.activeUri == uri && prepared && current.phase != Phase.ERROR) {
            seekTo(fromMs)
            start()
            return
        }
        load(uri, fromMs)
    }

    /** Pauses the loaded recording; nothing happens unless it is playing. */
    fun pause() {
        val p = player ?: return
        if (!prepared || _state.value.phase != Phase.PLAYING) return
        runCatching { p.pause() }
        stopTicker()
        _state.update { it.copy(phase = Phase.PAUSED, positionMs = p.safePosition()) }
    }

    /** Continues a paused or finished recording; a finished one starts over. */
    fun resume() {
        if (!prepared) return
        when (_state.value.phase) {
            Phase.PAUSED -> start()
            Phase.COMPLETED -> {
                seekTo(0L)
                start()
            }
            else -> Unit
        }
    }

    /** Moves the loaded recording to [ms], clamped to its length. */
    fun seekTo(ms: Long) {
        val p = player ?: return
        val duration = _state.value.durationMs
        val target = if (duration > 0) ms.coerceIn(0L, duration) else ms.coerceAtLeast(0L)
        if (!prepared) {
            pendingStartMs = target
            return
        }
        runCatching { p.seekTo(target.toInt()) }
        _state.update {
            // A seek out of the end state leaves the player paused at the new place.
            val phase = if (it.phase == Phase.COMPLETED) Phase.PAUSED else it.phase
            it.copy(positionMs = target, phase = phase)
        }
    }

    /** Skips [deltaMs] forward (or back, when negative), kept inside the recording. */
    fun skip(deltaMs: Int) {
        val s = _state.value
        seekTo(PlaybackControls.skipTo(s.positionMs.toInt(), deltaMs, s.durationMs.toInt()).toLong())
    }

    /** Steps to the next playback speed; a playing recording changes speed at once. */
    fun cycleSpeed() {
        val next = PlaybackControls.nextSpeed(_state.value.speed)
        _state.update { it.copy(speed = next) }
        if (_state.value.phase == Phase.PLAYING) applySpeed()
    }

    /** Reads the player's position into [state] now, without waiting for the next tick. */
    fun syncPosition() {
        val p = player ?: return
        if (prepared) _state.update { it.copy(positionMs = p.safePosition()) }
    }

    /** Stops and unloads; [state] returns to idle (the speed is kept). */
    fun stop() {
        releasePlayer()
        _state.update { PlaybackState(speed = it.speed) }
    }

    /** Frees the player for good; call when the owner goes away. */
    fun release() {
        releasePlayer()
        _state.value = PlaybackState()
    }

    private fun load(uri: Uri, fromMs: Long) {
        releasePlayer()
        pendingStartMs = fromMs.coerceAtLeast(0L)
        _state.update { PlaybackState(activeUri = uri, phase = Phase.LOADING, positionMs = pendingStartMs, speed = it.speed) }
        val p = MediaPlayer()
        player = p
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        p.setOnPreparedListener { mp ->
            // A later load replaced this player while it was preparing.
            if (player !== mp) return@setOnPreparedListener
            prepared = true
            val duration = mp.duration.toLong().coerceAtLeast(0L)
            _state.update { it.copy(durationMs = duration) }
            if (pendingStartMs > 0) seekTo(pendingStartMs)
            start()
        }
        p.setOnCompletionListener { mp ->
            if (player !== mp) return@setOnCompletionListener
            stopTicker()
            _state.update { it.copy(phase = Phase.COMPLETED, positionMs = it.durationMs) }
        }
        p.setOnErrorListener { mp, what, extra ->
            if (player === mp) fail("player error $what/$extra")
            true
        }
        try {
            p.setDataSource(context, uri)
            p.prepareAsync()
        } catch (e: Exception) {
            fail("${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun start() {
        val p = player ?: return
        try {
            p.start()
        } catch (e: IllegalStateException) {
            fail("start failed: ${e.message}")
            return
        }
        applySpeed()
        _state.update { it.copy(phase = Phase.PLAYING, positionMs = p.safePosition()) }
        startTicker()
    }

    private fun applySpeed() {
        val p = player ?: return
        // Setting the speed of a paused player would start it, so this runs only while playing.
        runCatching { p.playbackParams = p.playbackParams.setSpeed(_state.value.speed) }
    }

    private fun fail(reason: String) {
        AppLogger.w(TAG, "Cannot play ${_state.value.activeUri}: $reason")
        stopTicker()
        prepared = false
        player?.let { runCatching { it.release() } }
        player = null
        _state.update { it.copy(phase = Phase.ERROR) }
    }

    private fun startTicker() {
        stopTicker()
        ticker = scope.launch {
            while (isActive) {
                delay(TICK_MS)
                val p = player ?: break
                if (_state.value.phase != Phase.PLAYING) break
                _state.update { it.copy(positionMs = p.safePosition()) }
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    private fun releasePlayer() {
        stopTicker()
        prepared = false
        player?.let { p ->
            runCatching { p.stop() }
            runCatching { p.release() }
        }
        player = null
    }

    private fun MediaPlayer.safePosition(): Long = runCatching { currentPosition.toLong() }.getOrDefault(0L)

    private companion object {
        const val TAG = "CV:Playback"

        /** How often the position is read while playing. */
        const val TICK_MS = 200L
    }
}
