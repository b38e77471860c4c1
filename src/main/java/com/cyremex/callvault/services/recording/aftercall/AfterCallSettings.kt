package com.cyremex.callvault.services.recording.aftercall

import android.content.Context
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.utils.AppLogger

/**
 * User-facing wrapper around the after-call mode.
 */
object AfterCallSettings {

    private const val TAG = "CV:AfterCall"

    /**
     * Set what happens to recordings. Switching to Keep also keeps every recording still waiting
     * for a decision, on a background thread.
     */
    fun setMode(context: Context, mode: AppPreferences.AfterCallMode) {
        // Keeps the background thread from holding on to an Activity or other short-lived context.
        val app = context.applicationContext
        AppPreferences(app).afterCallMode = mode

        // The thread is started only when something is waiting, so otherwise only the preference
        // changes.
        if (mode == AppPreferences.AfterCallMode.KEEP && AfterCallDecisions.pendingNames(app).isNotEmpty()) {
            // Keep the work off the caller's thread.
            Thread {
                keepWaiting(app)
            }.apply {
                // A daemon thread does not keep the process's JVM from exiting.
                isDaemon = true
                name = "cv-after-call-keep-all"
            }.start()
        }
    }

    /** Keeps every waiting recording; returns how many were kept, or 0 on failure. */
    internal fun keepWaiting(context: Context): Int =
        runCatching {
            val kept = AfterCallDecision.keepAll(context)
            if (kept > 0) AppLogger.i(TAG, "Back to Keep: kept $kept waiting recording(s)")
            kept
        }.getOrElse { e ->
            AppLogger.w(TAG, "Could not keep the waiting recordings: ${e.message}")
            // A failure is logged and reported as 0, the same as having nothing to keep.
            0
        }
}
