package com.cyremex.callvault.transcription

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.await
import androidx.work.workDataOf
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.TranscriptionMode
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.utils.AppLogger
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Queues transcription work in WorkManager: single recordings in the "now" queue (by hand, or
 * after each call), and the nightly batch of [TranscriptionMode.AUTOMATIC] in the sweep queue.
 * Both run [TranscriptionWorker]; the transcribing pill watches the two unique names.
 */
object TranscriptionScheduler {

    private const val TAG = "CV:TranscriptionScheduler"

    /** The queue of single recordings. */
    const val NOW_WORK = "cv_transcription_now"

    /** The nightly batch. */
    const val SWEEP_WORK = "cv_transcription_sweep"

    /**
     * Queues [displayName] now, after any recording already queued. A null [language] or
     * [service] means the setting; [retry] transcribes it even when a transcript exists.
     */
    suspend fun runNow(
        context: Context,
        displayName: String,
        language: String?,
        retry: Boolean,
        service: TranscriptionService?,
    ) {
        enqueue(context, displayName, language, retry, service, userRequested = true)
    }

    /** Queues a just-saved recording when transcripts are made after each call. */
    fun transcribeAfterCallIfEnabled(context: Context, displayName: String) {
        if (AppPreferences(context).transcriptionMode != TranscriptionMode.AFTER_EACH_CALL) return
        enqueue(context, displayName, language = null, retry = false, service = null, userRequested = false)
    }

    /** Stops the running transcription and empties the queue; the nightly batch stays scheduled. */
    suspend fun stopNow(context: Context) {
        AppLogger.i(TAG, "Stop requested")
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(NOW_WORK).await()
        workManager.cancelUniqueWork(SWEEP_WORK).await()
        TranscriptionEngine.abort()
        apply(context)
    }

    /** Schedules the nightly batch at the set time when the mode is automatic, and cancels it otherwise. */
    fun apply(context: Context) {
        val prefs = AppPreferences(context)
        val workManager = WorkManager.getInstance(context)
        if (prefs.transcriptionMode != TranscriptionMode.AUTOMATIC) {
            workManager.cancelUniqueWork(SWEEP_WORK)
            return
        }
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, prefs.transcriptionHour)
            set(Calendar.MINUTE, prefs.transcriptionMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        val request = PeriodicWorkRequestBuilder<TranscriptionWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .setConstraints(constraints(prefs, prefs.transcriptionService, prefs.transcriptionRequiresCharging))
            .setInputData(workDataOf(TranscriptionWorker.KEY_USER_REQUESTED to false))
            .build()
        workManager.enqueueUniquePeriodicWork(SWEEP_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
        AppLogger.i(TAG, "Nightly batch at ${prefs.transcriptionHour}:${"%02d".format(prefs.transcriptionMinute)}")
    }

    private fun enqueue(
        context: Context,
        displayName: String,
        language: String?,
        retry: Boolean,
        service: TranscriptionService?,
        userRequested: Boolean,
    ) {
        val prefs = AppPreferences(context)
        // A run the user asked for does not wait for the charger.
        val charging = !userRequested && prefs.transcriptionRequiresCharging
        val request = OneTimeWorkRequestBuilder<TranscriptionWorker>()
            .setConstraints(constraints(prefs, service ?: prefs.transcriptionService, charging))
            .setInputData(
                workDataOf(
                    TranscriptionWorker.KEY_NAME to displayName,
                    TranscriptionWorker.KEY_LANGUAGE to language,
                    TranscriptionWorker.KEY_SERVICE to service?.key,
                    TranscriptionWorker.KEY_RETRY to retry,
                    TranscriptionWorker.KEY_USER_REQUESTED to userRequested,
                ),
            )
            .build()
        // APPEND_OR_REPLACE: a queue whose last run failed or was stopped starts afresh.
        WorkManager.getInstance(context).enqueueUniqueWork(NOW_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        AppLogger.i(TAG, "Queued (${if (userRequested) "by hand" else "after the call"})")
    }

    private fun constraints(prefs: AppPreferences, service: TranscriptionService, charging: Boolean): Constraints {
        val gates = TranscriptionRouting.constraints(service.isCloud, prefs.transcriptionCloudMobileData, charging)
        return Constraints.Builder()
            .setRequiresCharging(gates.requiresCharging)
            .setRequiredNetworkType(gates.networkType)
            .build()
    }
}
