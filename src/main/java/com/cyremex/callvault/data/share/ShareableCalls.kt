package com.cyremex.callvault.data.share

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Works out, for a batch of recordings, which of them have a transcript and a
 * summary.
 */
object ShareableCalls {

    /**
     * Opens the transcript store only when one exists.
     *
     * Failures read as "none" rather than throwing.
     */
    suspend fun load(
        context: Context,
        displayNames: List<String>,
        titleOf: (String) -> String,
        audioOf: (String) -> Uri?,
    ): List<ShareableCall> =
        withContext(Dispatchers.IO) {
            // Without a store, every call reads as having neither a transcript nor a summary.
            val db = if (TranscriptDatabase.exists(context)) TranscriptDatabase.get(context) else null
            // Duplicate names collapse to one entry in first-seen order. Each query is wrapped on
            // its own, so one failing lookup clears only that flag. A transcript counts only once
            // its state is DONE.
            displayNames.distinct().map { name ->
                ShareableCall(
                    displayName = name,
                    title = titleOf(name),
                    audioUri = audioOf(name)?.toString(),
                    hasTranscript =
                        db != null &&
                            runCatching { db.transcriptDao().findTranscript(name)?.state == TranscriptState.DONE }
                                .getOrDefault(false),
                    hasSummary =
                        db != null && runCatching { db.summaryDao().summary(name) != null }.getOrDefault(false),
                )
            }
        }
}
