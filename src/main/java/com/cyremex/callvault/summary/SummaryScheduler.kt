package com.cyremex.callvault.summary

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.await
import androidx.work.workDataOf
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.transcription.model.ModelRepository
import com.cyremex.callvault.utils.AppLogger

/**
 * Queues summary jobs in WorkManager, one at a time under [WORK]. Each job runs [SummaryWorker]
 * for one recording, is tagged with its display name ([tagOf]) and reports its progress percent.
 */
object SummaryScheduler {

    private const val TAG = "CV:SummaryScheduler"

    /** The unique work of the summary being made. */
    const val WORK = "cv_summary"

    private const val TAG_PREFIX = "cv_summary:"

    /** The progress key of the percent done. */
    const val KEY_PERCENT = "percent"

    /** The tag a recording's summary job carries. */
    fun tagOf(displayName: String): String = TAG_PREFIX + displayName

    /** The display name a summary job's [tag] names, or null for any other tag. */
    fun displayNameOfTag(tag: String): String? =
        if (tag.startsWith(TAG_PREFIX)) tag.removePrefix(TAG_PREFIX) else null

    /** The percent a job last reported, or null when it reported none. */
    fun percentOf(progress: Data): Int? =
        if (progress.keyValueMap.containsKey(KEY_PERCENT)) progress.getInt(KEY_PERCENT, 0) else null

    /**
     * Why [displayName] can't be summarised now, or null when it can: the model must be
     * installed and the recording's transcript finished and not empty.
     */
    suspend fun blocker(context: Context, displayName: String): SummaryBlocker? {
        if (!ModelRepository.isInstalled(context, SummaryModel.DEFAULT)) return SummaryBlocker.NO_MODEL
        return transcriptBlocker(context, displayName)
    }

    internal suspend fun transcriptBlocker(context: Context, displayName: String): SummaryBlocker? {
        if (!TranscriptDatabase.exists(context)) return SummaryBlocker.NO_TRANSCRIPT
        val dao = TranscriptDatabase.get(context).transcriptDao()
        val entry = dao.findTranscript(displayName) ?: return SummaryBlocker.NO_TRANSCRIPT
        return when (entry.state) {
            TranscriptState.QUEUED, TranscriptState.RUNNING -> SummaryBlocker.TRANSCRIBING
            TranscriptState.FAILED -> SummaryBlocker.UNFINISHED
            TranscriptState.DONE ->
                if (dao.segmentsFor(displayName).all { it.text.isBlank() }) SummaryBlocker.EMPTY else null
        }
    }

    /** Summarises [displayName] unless it already has a summary; returns the blocker that refused it, or null when queued. */
    suspend fun create(context: Context, displayName: String): SummaryBlocker? =
        enqueue(context, displayName, redo = false)

    /** Summarises [displayName] again; the new summary replaces the stored one. */
    suspend fun redo(context: Context, displayName: String): SummaryBlocker? =
        enqueue(context, displayName, redo = true)

    /** Stops the summary being made. */
    suspend fun stop(context: Context) {
        AppLogger.i(TAG, "Stop requested")
        WorkManager.getInstance(context).cancelUniqueWork(WORK).await()
        SummaryWorker.abortRunning()
    }

    private suspend fun enqueue(context: Context, displayName: String, redo: Boolean): SummaryBlocker? {
        blocker(context, displayName)?.let { return it }
        val workManager = WorkManager.getInstance(context)
        if (workManager.getWorkInfosForUniqueWork(WORK).await().any { !it.state.isFinished }) {
            return SummaryBlocker.SUMMARISING
        }
        val request = OneTimeWorkRequestBuilder<SummaryWorker>()
            .addTag(tagOf(displayName))
            .setInputData(workDataOf(SummaryWorker.KEY_NAME to displayName, SummaryWorker.KEY_REDO to redo))
            .build()
        // KEEP: a job started meanwhile is not replaced.
        workManager.enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request).await()
        if (workManager.getWorkInfosForUniqueWork(WORK).await().none { it.id == request.id }) {
            return SummaryBlocker.SUMMARISING
        }
        AppLogger.i(TAG, if (redo) "Queued again" else "Queued")
        return null
    }
}
