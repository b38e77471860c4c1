package com.cyremex.callvault.system.updates

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyremex.callvault.data.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background update check. Does nothing unless update checks are enabled in
 * [com.cyremex.callvault.data.AppPreferences]; otherwise it records the time of the check
 * and notifies once about an available release.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val prefs = AppPreferences(ctx)
        // Disabled runs return before the stamp, leaving the last-check time untouched.
        if (!prefs.isUpdateCheckEnabled) return@withContext Result.success()
        // Stamped before the network check, so the time advances even when no update is returned.
        prefs.lastUpdateCheckMillis = System.currentTimeMillis()

        val info = UpdateManager.checkForUpdate(ctx) ?: return@withContext Result.success()
        UpdateManager.notifyAvailableOnce(ctx, prefs, info.tag)
        // Every path returns success, so WorkManager never retries this run.
        Result.success()
    }
}
