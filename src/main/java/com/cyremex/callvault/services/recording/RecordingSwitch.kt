package com.cyremex.callvault.services.recording

import android.content.Context
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.server.BackendChoice
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.utils.AppLogger

/**
 * The one place the master Recording switch acts. It persists the new state
 * and carries it out.
 *
 * Turning it off stops the keep-alive and then the recorder itself, unless a
 * call is being recorded right now. Turning it back on starts the keep-alive
 * and brings the recorder up again.
 */
object RecordingSwitch {
    private const val TAG = "CV:RecordingSwitch"

    /** Persist the new state, then carry it out. */
    fun apply(
        context: Context,
        to: RecordingState,
    ) {
        val preferences = AppPreferences(context)
        val previous = preferences.recordingState
        // Returning on an unchanged state means a repeated tap or tile refresh never stops or
        // starts anything twice.
        if (previous == to) return
        // The state is written before it is carried out, so a failing tear-down or bring-up still
        // leaves the switch showing what the user chose.
        preferences.recordingState = to
        AppLogger.i(TAG, "Master recording switch: $previous -> $to")
        when (to) {
            RecordingState.ACTIVE -> bringUp(context)
            RecordingState.STOPPED -> tearDown(context)
        }
    }

    // The two backends are torn down differently: the Shizuku service is
    // retired through RecorderBackend, the ADB daemon is destroyed directly.
    private fun tearDown(app: Context) {
        // Stop holding the process and the foreground notice open.
        runCatching { DaemonKeepAliveService.stop(app) }.onFailure {
            AppLogger.w(TAG, "Could not stop the keep-alive: ${it.message}")
        }

        // A failure while asking the recorder counts as not recording, so an unreachable service
        // cannot block the stop.
        val recording = runCatching { RecorderConnection.service?.isRecording() == true }.getOrDefault(false)
        if (recording) {
            // Stopping now would lose the call, so the daemon is left to finish it.
            AppLogger.i(TAG, "Stop requested during a recording — leaving the daemon to finish this call")
            // The keep-alive has already been stopped here; only the recorder is left running.
            return
        }

        when (BackendChoice.of(AppPreferences(app).privilegedMode)) {
            BackendChoice.SHIZUKU -> {
                RecorderBackend.retireShizukuService("the user stopped recording")
            }

            BackendChoice.ADB -> {
                // Destroy the daemon.
                runCatching { RecorderConnection.service?.destroy() }.onFailure {
                    AppLogger.w(TAG, "Could not stop the daemon: ${it.message}")
                }
            }
        }
    }

    // Bringing the recorder up can wait on the system, which is why it runs
    // off the calling thread.
    private fun bringUp(app: Context) {
        // Started before the thread so the keep-alive comes up at once, even if the recorder never
        // does.
        DaemonKeepAliveService.start(app)
        Thread({
            val running =
                runCatching { RecorderBackend.ensureRunning(app) }.onFailure {
                    AppLogger.w(TAG, "Could not bring up the recorder on start: ${it.message}")
                }.getOrDefault(false)
            // Once the recorder is running, start the keep-alive again.
            if (running) {
                runCatching { DaemonKeepAliveService.start(app) }
            }
        }, "cv-recorder-start").apply {
            // A daemon thread does not hold the process open by itself.
            isDaemon = true
            start()
        }
    }
}
