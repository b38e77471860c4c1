package com.cyremex.callvault.system.updates

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.services.recording.DaemonKeepAliveService
import com.cyremex.callvault.utils.AppLogger

/**
 * Runs when this app has been replaced by an update (MY_PACKAGE_REPLACED): clears the update
 * banner once the announced release is the one now running, and works out the
 * [PostUpdateRecovery] plan for this mode, which the setup journal records and which is then
 * carried out while recording is on.
 */
class UpdateReplacedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val prefs = AppPreferences(context)
        UpdateManager.onAppUpdated(prefs)
        // A WRITE_SECURE_SETTINGS grant made over ADB can be lost when the package is replaced.
        val grantSurvived = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED
        val plan = PostUpdateRecovery.plan(prefs.privilegedMode, grantSurvived, prefs.isVoipRecordingEnabled)
        AppLogger.i(TAG, "App updated; mode=${prefs.privilegedMode} grantSurvived=$grantSurvived plan=$plan")
        if (prefs.recordingState != RecordingState.ACTIVE) return
        val app = context.applicationContext
        val pending = goAsync()
        Thread({
            try {
                if (plan.healGrant) AdbShell.tryHealWriteSecureSettings(app)
                if (plan.restartShizukuService) RecorderBackend.retireShizukuService("the app was updated")
                if (plan.ensureRecorder) RecorderBackend.ensureRunning(app)
                if (plan.restartKeepAlive) DaemonKeepAliveService.start(app)
            } finally {
                pending.finish()
            }
        }, "cv-post-update").start()
    }

    private companion object {
        const val TAG = "CV:UpdateReplacedRecv"
    }
}
