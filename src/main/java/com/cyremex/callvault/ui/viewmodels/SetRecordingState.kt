package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import android.os.SystemClock
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.services.recording.RecordingSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Turn recording on or off, then pick up the new state. OFF refreshes once. ON waits (polling every
 * 500ms, at most 60s from the switch-on time) until the recorder connects. A one-shot catch-up
 * refresh ~3s in shows the wait is still going; the state is refreshed once more when the wait ends.
 */
internal suspend fun HomeViewModel.setRecordingState(appContext: Context, state: RecordingState) {
    // Stamped before apply, so the 60s budget includes the switch time itself.
    if (state == RecordingState.ACTIVE) recordingTurnedOnAt = SystemClock.elapsedRealtime()
    withContext(Dispatchers.IO) { RecordingSwitch.apply(appContext, state) }
    refresh()
    if (state == RecordingState.ACTIVE) {
        // A local copy keeps this wait on its own stamp if another call restamps.
        val turnedOnAt = recordingTurnedOnAt
        var refreshedOnce = false
        while (SystemClock.elapsedRealtime() - turnedOnAt < 60_000L &&
            !RecorderConnection.isConnected()
        ) {
            delay(500L)
            // Catch-up: runs once, not on every tick.
            if (!refreshedOnce && SystemClock.elapsedRealtime() - turnedOnAt >= 3_000L) {
                refresh()
                refreshedOnce = true
            }
        }
        // Connect at ~7s: refreshes at 0s, ~3s and ~7s. Connect before ~3s: refreshes at 0s and then.
        refresh()
    }
}
