package com.cyremex.callvault.services.recording

import android.content.Context
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.utils.AppLogger

/**
 * Arms or disarms app-call (VoIP) capture to match the setting.
 */
object VoipCaptureController {
    private const val TAG = "CV:VoipRec"

    /**
     * Brings capture in line with [AppPreferences.isVoipRecordingEnabled]. Blocking, as it may
     * start the recorder; false when capture is wanted but the recorder cannot be had.
     */
    fun sync(context: Context): Boolean {
        val app = context.applicationContext
        if (!AppPreferences(app).isVoipRecordingEnabled) {
            VoipRecordingCoordinator.disarm(app)
            return true
        }
        val ready = runCatching { RecorderBackend.ensureRunning(app) }.getOrDefault(false)
        if (!ready) {
            AppLogger.w(TAG, "App-call capture unavailable: the recorder is not running")
            return false
        }
        VoipRecordingCoordinator.arm(app)
        return true
    }
}
