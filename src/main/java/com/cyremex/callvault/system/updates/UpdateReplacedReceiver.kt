package com.cyremex.callvault.system.updates

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.utils.AppLogger

/**
 * Runs when this app has been replaced by an update (MY_PACKAGE_REPLACED): clears the update
 * banner once the announced release is the one now running, and works out the
 * [PostUpdateRecovery] plan for this mode, which the setup journal records.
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
    }

    private companion object {
        const val TAG = "CV:UpdateReplacedRecv"
    }
}
