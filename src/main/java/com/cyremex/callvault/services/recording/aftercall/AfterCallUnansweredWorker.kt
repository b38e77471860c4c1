/*
 * Runs once the unanswered delay has passed for the recording named by the "display_name" input.
 * It reads that recording's hold, catalog and engagement state into HeldFacts, lets
 * AfterCallPolicy.unansweredAction pick one outcome, and carries it out through AfterCallDecision.
 */
package com.cyremex.callvault.services.recording.aftercall

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingCatalog

/**
 * Applies the after-call unanswered setting to a recording whose question went unanswered.
 */
class AfterCallUnansweredWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // With no name there is nothing to act on, so the work still ends as success.
        val name = inputData.getString("display_name") ?: return Result.success()

        val held = AfterCallDecisions.peek(app, name)
        val facts = AfterCallPolicy.HeldFacts(
            stillPending = held != null,
            // Only a definite "not in the catalog" counts as gone; then the hold is released.
            inCatalog = held == null || RecordingCatalog.contains(app, name) != false,
            deleteRequested = held?.deleteRequested == true,
            engaged = held != null && AfterCallEngagement.isEngaged(app, name),
        )

        // For example, held, in the catalog, no delete requested and setting DELETE_AFTER_24H
        // gives DELETE; if the user engaged, it gives KEEP.
        when (AfterCallPolicy.unansweredAction(AppPreferences(app).afterCallUnanswered, facts)) {
            AfterCallPolicy.UnansweredAction.NOTHING -> Unit

            AfterCallPolicy.UnansweredAction.RELEASE -> AfterCallDecision.releaseOnly(app, name)

            AfterCallPolicy.UnansweredAction.KEEP ->
                AfterCallDecision.keep(app, name, true)

            AfterCallPolicy.UnansweredAction.DELETE ->
                AfterCallDecision.deleteNow(app, name, true)
        }
        // Every path returns success, so this work is never retried.
        return Result.success()
    }
}
