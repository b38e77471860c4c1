package com.cyremex.callvault.services.recording.aftercall

import android.content.Context
import android.net.Uri

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Runs the hand-offs of a held recording in the background.
 *
 * Missing input is treated as nothing to do and still reported as success.
 */
class AfterCallKeepWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Needs all three of display_name, uri and mime. If any is missing, nothing is handed off.
     */
    override suspend fun doWork(): Result {
        val displayName = inputData.getString("display_name")
            ?: return Result.success() // nothing to do; do not retry forever
        val uri = inputData.getString("uri")?.let { Uri.parse(it) }
            ?: return Result.success()
        val mime = inputData.getString("mime")
            ?: return Result.success()

        AfterCallDecision.runHeldHandOffs(
            applicationContext,
            displayName,
            uri,
            mime,
        )
        // Success is returned whatever the hand-offs did, so WorkManager never retries this work.
        return Result.success()
    }
}
