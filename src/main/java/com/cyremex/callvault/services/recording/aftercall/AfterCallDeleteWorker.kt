/*
 * Runs from WorkManager to delete one held recording, named by the "display_name" input, through
 * AfterCallDecision.deleteNow. It reports success even when the name is missing, so no retry
 * follows.
 */
package com.cyremex.callvault.services.recording.aftercall

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

internal class AfterCallDeleteWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val name = inputData.getString("display_name")
            ?: return Result.success()
        AfterCallDecision.deleteNow(applicationContext, name, false)
        return Result.success()
    }
}
