package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.transcription.TranscriptionScheduler
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.utils.AppLogger

/**
 * Transcribe a recording again: decides what a redo means and hands it to the scheduler.
 *
 * The engine and language are resolved by the caller, not here:
 *  - a non-null [service] or [language] is an explicit per-recording choice;
 *  - `null` means "whatever the setting already holds".
 *
 * The old transcript is backed up only when it finished. In-flight or failed records are simply
 * deleted before the work is queued.
 */
object TranscribeAgain {

    private const val TAG = "CV:TranscribeAgain"

    /**
     * Remove the old transcript and queue a fresh job.
     *
     * [deleteSummary] says whether the record's old summary should be dropped as well.
     */
    suspend fun start(
        context: Context,
        displayName: String,
        language: String?,
        service: TranscriptionService?,
        deleteSummary: Boolean,
    ) {
        val db = TranscriptDatabase.get(context)
        val transcriptDao = db.transcriptDao()
        val existing = transcriptDao.findTranscript(displayName)
        // A null existing (no record yet) takes the else branch, as do in-flight and failed
        // records.
        if (existing?.state == TranscriptState.DONE) {
            // The finished row is not deleted here; the upsert below overwrites it with the queued
            // state.
            TranscribeAgainBackup.save(context, existing)
        } else {
            // Any backup still stored under this name is dropped along with the unfinished row.
            TranscribeAgainBackup.clear(context, displayName)
            transcriptDao.deleteFor(displayName)
        }
        // Mark the record as queued right away.
        transcriptDao.upsertTranscript(
            TranscriptEntry(displayName, TranscriptState.QUEUED, updatedAt = System.currentTimeMillis())
        )
        // Drops only this record's own summary; a failure is logged and ignored.
        if (deleteSummary) {
            runCatching { db.summaryDao().deleteFor(displayName) }.onFailure {
                AppLogger.w(TAG, "Could not delete the old summary: ${it.message}")
            }
        }
        // "setting" is only for the log line; the scheduler still receives null and resolves it.
        val engine = service?.key ?: "setting"
        AppLogger.i(TAG, "Transcribing again (service $engine, language ${language ?: "setting"})")
        TranscriptionScheduler.runNow(
            context, displayName, language = language, retry = true,
            service = service,
        )
    }

    /**
     * Does any of these records have a summary on file? Opens the database only when it exists;
     * a failed lookup counts as "no summary".
     */
    suspend fun anyHasSummary(context: Context, displayNames: Collection<String>): Boolean {
        if (!TranscriptDatabase.exists(context)) return false
        val dao = TranscriptDatabase.get(context).summaryDao()
        // An empty collection yields false. The check stops at the first summary found, and a
        // failed lookup counts only for that name.
        return displayNames.any { runCatching { dao.summary(it) != null }.getOrDefault(false) }
    }
}
