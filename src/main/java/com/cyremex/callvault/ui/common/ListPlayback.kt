package com.cyremex.callvault.ui.common

import com.cyremex.callvault.ui.viewmodels.RecordingPlaybackController
import kotlin.math.roundToInt

/**
 * Pure decision logic for the inline play control — the disc-glyph action a row shows,
 * whether the expanded seekbar shows, the %↔ms mapping for the seekbar itself, and the
 * stop-on-navigation-away checks.
 */
object ListPlayback {

    enum class DiscAction { PLAY, PAUSE, RESUME, NONE }

    /**
     * What the recording row's disc button does. A row that's NOT the active one always offers
     * PLAY. The active row's button flips on the current [phase]: PLAYING→PAUSE, PAUSED→RESUME,
     * LOADING→NONE (no input while a prepare is in flight), otherwise PLAY again.
     */
    fun discAction(isRowActive: Boolean, phase: RecordingPlaybackController.Phase): DiscAction =
        when {
            // This check comes first, so a row that isn't active ignores the shared phase
            // entirely.
            !isRowActive -> DiscAction.PLAY
            phase == RecordingPlaybackController.Phase.PLAYING -> DiscAction.PAUSE
            phase == RecordingPlaybackController.Phase.PAUSED -> DiscAction.RESUME
            phase == RecordingPlaybackController.Phase.LOADING -> DiscAction.NONE
            else -> DiscAction.PLAY
        }

    /** The expanded seekbar shows under the active row only, and only while it's actually playing or paused. */
    fun showsSeekBar(
        isRowActive: Boolean,
        phase: RecordingPlaybackController.Phase,
    ): Boolean =
        isRowActive && (
            phase == RecordingPlaybackController.Phase.PLAYING ||
                phase == RecordingPlaybackController.Phase.PAUSED
            )

    /** playback position as a 0f..1f bar fraction, guarded against a not-yet-known (0) duration. */
    fun fraction(
        positionMs: Int,
        durationMs: Int,
    ): Float = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /**
     * Which ms a touch at [x] of a [widthPx]-wide seekbar maps to — the inverse of [fraction].
     * RTL flips the x mapping. Returns 0 for a degenerate width/duration so a stray touch on an
     * unlaid-out bar can't seek garbage.
     */
    fun positionAt(
        x: Float,
        widthPx: Int,
        durationMs: Int,
        rtl: Boolean,
    ): Int {
        // A zero width would divide by zero below. Zero or negative values return 0 instead of an
        // infinite or NaN ratio.
        if (widthPx <= 0 || durationMs <= 0) return 0
        // Clamping keeps drags past either edge on the bar's ends. Example: x=75 on a 300px bar
        // with 60000ms gives 0.25, so 15000ms in LTR and 45000ms in RTL.
        val ratio = (x / widthPx).coerceIn(0f, 1f)
        val effective = if (rtl) 1f - ratio else ratio
        // Rounds to the nearest millisecond, not down.
        return (effective * durationMs).roundToInt()
    }

    /**
     * Playback stops on leaving the list: true when [listShowing] is false while no recording
     * detail ([openRecording]) replaced it.
     */
    fun stopsOnLeavingList(
        listShowing: Boolean,
        openRecording: String?,
    ): Boolean = !listShowing && openRecording == null

    /** Opening a row stops the current playback only when that row isn't the active one. */
    fun stopsOnOpening(isRowActive: Boolean): Boolean = !isRowActive
}
