package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import kotlinx.coroutines.flow.Flow

/**
 * Single source of the library counts and lists backed by the
 * transcript database.
 */
object LibraryCounts {

    /**
     * Only DONE transcripts count here, unlike transcripts(), which lists every state.
     */
    fun transcribed(context: Context): Flow<Int> = context.onceTranscriptsExist(0) { db ->
        db.transcriptDao().countWithState(TranscriptState.DONE)
    }

    /**
     * Counts every summary row, with no state filter.
     */
    fun summarised(context: Context): Flow<Int> = context.onceTranscriptsExist(0) { db ->
        db.summaryDao().countAll()
    }

    /** All transcripts regardless of state. */
    fun transcripts(context: Context): Flow<List<TranscriptEntry>> = context.onceTranscriptsExist(emptyList()) { db ->
        db.transcriptDao().observeAllOrdered()
    }

    /** Display names of all summaries. */
    fun summarisedNames(context: Context): Flow<List<String>> = context.onceTranscriptsExist(emptyList()) { db ->
        db.summaryDao().observeAllDisplayNames()
    }
}
