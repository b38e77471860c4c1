package com.cyremex.callvault.data.waveform

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cyremex.callvault.transcription.TranscriptionEngine
import com.cyremex.callvault.utils.AppLogger
import java.util.concurrent.TimeUnit

/**
 * Precomputes a finished recording's waveform peaks with no player attached
 * ([RecordingExtrasRepository.precomputeWaveform]).
 *
 * While a call is in progress or a transcription is running, the draw is deferred (the whole
 * job retries) instead of contending.
 */
class WaveformDrawWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Missing input is reported as success because a retry cannot supply it, and a failed job
        // would also fail the jobs appended behind it in the shared queue.
        val name = inputData.getString(KEY_NAME) ?: return Result.success()
        val uri = inputData.getString(KEY_URI)?.let { Uri.parse(it) } ?: return Result.success()

        val am = applicationContext.getSystemService(AudioManager::class.java)
        // A missing AudioManager is treated as no call in progress.
        val callInProgress = am != null && am.mode != AudioManager.MODE_NORMAL
        if (WaveformDrawPolicy.decide(callInProgress, TranscriptionEngine.isRunning()) == WaveformDrawPolicy.Decision.WAIT) {
            AppLogger.i(TAG, "Waiting to draw '$name': a call or a transcription is running")
            // Retrying keeps this job at the head of the unique queue, so later drawings wait
            // behind it.
            return Result.retry()
        }

        RecordingExtrasRepository.precomputeWaveform(applicationContext, name, uri)
        return Result.success()
    }

    companion object {
        private const val TAG = "CV:WaveformDraw"
        private const val KEY_NAME = "display_name"
        private const val KEY_URI = "uri"

        /**
         * One-at-a-time queue shared by ALL drawings (rather than keyed per recording).
         * APPEND_OR_REPLACE lets a new job wait its turn behind the rest.
         */
        private const val QUEUE_NAME = "waveform_draws"

        /**
         * LINEAR backoff scales with the attempt count, giving 30 s, 60 s, 90 s and so on between
         * waits.
         */
        private const val RETRY_BACKOFF_SECONDS = 30L

        /**
         * Queue (or re-queue) the precompute of one finished recording. Best-effort: a WorkManager
         * failure is logged and swallowed.
         */
        fun enqueue(
            context: Context,
            displayName: String,
            uri: Uri,
        ) {
            runCatching {
                val work =
                    OneTimeWorkRequestBuilder<WaveformDrawWorker>()
                        .setInputData(
                            workDataOf(
                                KEY_NAME to displayName,
                                KEY_URI to uri.toString(),
                            ),
                        ).setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_BACKOFF_SECONDS, TimeUnit.SECONDS)
                        .build()
                // APPEND_OR_REPLACE, unlike APPEND, replaces a failed or cancelled chain instead
                // of failing the new job with it.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    QUEUE_NAME,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    work,
                )
            }.onFailure { e ->
                AppLogger.w(TAG, "Could not queue the drawing of '$displayName': ${e.message}")
            }
        }
    }
}
