package com.cyremex.callvault.transcription

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.utils.AppLogger

/**
 * The work [TranscriptionScheduler] queues: one recording of the "now" queue, or the nightly
 * batch (no name: every catalogued recording without a transcript, newest first, up to the batch
 * limit). Each recording goes through a [TranscriptionRunner]; progress is published as
 * `completed`, `total`, `current` and `percent` for the transcribing pill.
 */
class TranscriptionWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo =
        HeavyWorkNotification.forWork(applicationContext, R.string.heavy_work_transcribing)

    override suspend fun doWork(): Result {
        runCatching { setForeground(getForegroundInfo()) }
            .onFailure { AppLogger.w(TAG, "Could not transcribe in the foreground: ${it.message}") }
        val name = inputData.getString(KEY_NAME)
        val names = if (name != null) listOf(name) else batch()
        val runner = TranscriptionRunner(applicationContext)
        for ((index, current) in names.withIndex()) {
            publish(index, names.size, current, 0)
            val request = TranscriptionRunner.Request(
                displayName = current,
                language = inputData.getString(KEY_LANGUAGE),
                service = inputData.getString(KEY_SERVICE)?.let(TranscriptionService::fromKey),
                userRequested = inputData.getBoolean(KEY_USER_REQUESTED, false),
                retry = inputData.getBoolean(KEY_RETRY, false),
            )
            val outcome = runner.run(request, TranscriptionRouting.mayRetryCloud(runAttemptCount)) { percent ->
                publish(index, names.size, current, percent)
            }
            when (outcome) {
                TranscriptionRunner.Outcome.RETRY -> return Result.retry()
                TranscriptionRunner.Outcome.STOPPED -> return Result.failure()
                // Without a model or a cloud set-up, the rest of a batch would only wait too.
                TranscriptionRunner.Outcome.WAITING -> return Result.success()
                else -> Unit
            }
        }
        return Result.success()
    }

    /** The nightly batch: recordings with no transcript yet or still queued, newest first. */
    private suspend fun batch(): List<String> {
        val recordings = RecordingDatabase.get(applicationContext).recordingDao()
        val sidecars = recordings.sidecarNames().toSet()
        val transcripts = TranscriptDatabase.get(applicationContext).transcriptDao()
        val started = transcripts.allTranscripts().filter { it.state != TranscriptState.QUEUED }.map { it.displayName }.toSet()
        val limit = AppPreferences(applicationContext).transcriptionBatchLimit.takeIf { it > 0 } ?: Int.MAX_VALUE
        return recordings.getAll().map { it.displayName }
            .filter { it !in sidecars && it !in started }
            .take(limit)
            .also { AppLogger.i(TAG, "Nightly batch of ${it.size}") }
    }

    private suspend fun publish(completed: Int, total: Int, current: String, percent: Int) {
        setProgress(workDataOf("completed" to completed, "total" to total, "current" to current, "percent" to percent))
    }

    companion object {
        private const val TAG = "CV:TranscriptionWorker"
        const val KEY_NAME = "displayName"
        const val KEY_LANGUAGE = "language"
        const val KEY_SERVICE = "service"
        const val KEY_RETRY = "retry"
        const val KEY_USER_REQUESTED = "userRequested"
    }
}
