package com.cyremex.callvault.services.recording.aftercall

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cyremex.callvault.utils.AppLogger
import java.util.concurrent.TimeUnit

/**
 * Schedules the after-call jobs through [WorkManager]:
 *
 *  - [scheduleDelete] — a delayed auto-delete of the held recording.
 *  - [scheduleUnansweredCheck] — a delayed check for an unanswered prompt.
 *  - [scheduleKeep] — an immediate re-home of the held recording, always
 *    replacing any pending keep job for the same display name.
 *
 * Each job is unique per prefix and display name, so a later schedule either
 * replaces or keeps the pending one depending on `replace`.
 */
object AfterCallWork {
    private const val TAG = "CV:AfterCall"
    /**
     * Distinct prefixes keep the delete, keep and unanswered jobs for one display name in separate
     * unique-work slots, so cancelling one never touches the others.
     */
    private const val DELETE_PREFIX = "after_call_delete_"
    private const val KEEP_PREFIX = "after_call_keep_"
    private const val UNANSWERED_PREFIX = "after_call_unanswered_"

    const val KEY_URI = "uri"
    const val KEY_MIME = "mime"
    const val KEY_NAME = "display_name"

    fun scheduleDelete(context: Context, displayName: String, delayMs: Long, replace: Boolean): Boolean {
        val input = Data.Builder().put(KEY_NAME, displayName).build()
        return enqueue<AfterCallDeleteWorker>(context, DELETE_PREFIX + displayName, input, delayMs, replace)
    }

    fun cancelDelete(context: Context, displayName: String) {
        cancel(context, DELETE_PREFIX + displayName)
    }

    fun scheduleUnansweredCheck(context: Context, displayName: String, delayMs: Long, replace: Boolean): Boolean {
        val input = Data.Builder().put(KEY_NAME, displayName).build()
        return enqueue<AfterCallUnansweredWorker>(context, UNANSWERED_PREFIX + displayName, input, delayMs, replace)
    }

    fun cancelUnansweredCheck(context: Context, displayName: String) {
        cancel(context, UNANSWERED_PREFIX + displayName)
    }

    fun scheduleKeep(context: Context, held: AfterCallDecisions.Held): Boolean {
        val input = Data.Builder()
            .put(KEY_NAME, held.displayName)
            .put(KEY_URI, held.uri.toString())
            .put(KEY_MIME, held.mimeType)
            .build()
        // With zero delay and REPLACE, a repeated keep for the same name supersedes the pending
        // one instead of being dropped.
        return enqueue<AfterCallKeepWorker>(context, KEEP_PREFIX + held.displayName, input, 0L, true)
    }

    /**
     * Any exception from building or enqueueing, including WorkManager not being initialised, is
     * logged and reported as false rather than thrown.
     */
    private inline fun <reified W : CoroutineWorker> enqueue(
        context: Context,
        uniqueName: String,
        input: Data,
        delayMs: Long,
        replace: Boolean,
    ): Boolean = runCatching {
        val request = OneTimeWorkRequest.Builder(W::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setInputData(input)
            .build()
        // REPLACE cancels a pending job of the same name and restarts its delay; KEEP leaves that
        // job in place and discards this request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName,
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
        // True means the request was handed to WorkManager, even when KEEP discarded it.
        true
    }.getOrElse { e ->
        AppLogger.w(TAG, "Could not schedule after-call work: ${e.message}")
        false
    }

    private fun cancel(context: Context, uniqueName: String) {
        runCatching { WorkManager.getInstance(context).cancelUniqueWork(uniqueName) }
            .onFailure { e -> AppLogger.w(TAG, "Could not cancel after-call work: ${e.message}") }
    }
}
