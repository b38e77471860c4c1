package com.cyremex.callvault

import android.app.Application
import com.cyremex.callvault.services.call.CallSessionManager
import com.cyremex.callvault.services.recording.aftercall.AfterCallDecision
import com.cyremex.callvault.system.updates.UpdateManager
import com.cyremex.callvault.utils.AppLogger

/**
 * The app's process start: follows the phone's call state from the start, so an incoming call
 * is noticed with no outgoing call first; asks again about recordings still held for keep or
 * delete (or keeps them when asking is off); and queues the background update check.
 */
open class CallVaultApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLogger.i(TAG, "Process started")
        CallSessionManager.getInstance(this)
        AfterCallDecision.reconcile(this)
        UpdateManager.scheduleCheck(this)
    }

    private companion object {
        const val TAG = "CV:CallVaultApplication"
    }
}
