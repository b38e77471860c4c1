package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.data.transcripts.db.TranscriptWithSegments
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Facade over [TranscriptDatabase] for transcripts and summaries: delete, retry, observe, and
 * full-text search of a library page.
 */
object TranscriptRepository {

    private const val TAG = "CV:TranscriptRepository"

    /** A transcript as the screen sees it: not read yet, or read (null when there is none). */
    sealed interface TranscriptRead {
        data object Unread : TranscriptRead

        data class Read(val transcript: TranscriptWithSegments?) : TranscriptRead
    }

    /** The library page that a search covers. */
    enum class PageIndex { Transcripts, Summaries }

    /** Remove a recording's transcript and its segments. Without a database there is nothing to remove. */
    suspend fun delete(context: Context, displayName: String) {
        if (!TranscriptDatabase.exists(context)) return
        TranscriptDatabase.get(context).transcriptDao().deleteFor(displayName)
    }

    /** Remove a recording's summary; its transcript stays. */
    suspend fun deleteSummary(context: Context, displayName: String) {
        if (!TranscriptDatabase.exists(context)) return
        TranscriptDatabase.get(context).summaryDao().deleteFor(displayName)
    }

    /**
     * Queue the recording again in [language]. The summary is kept, since only an unfinished
     * transcript is retried.
     */
    suspend fun retry(context: Context, displayName: String, language: String) {
        TranscribeAgain.start(context, displayName, language, service = null, deleteSummary = false)
    }

    /**
     * The recording's transcript with its segments, again after every change. Emits [TranscriptRead.Unread]
     * until the database exists.
     */
    fun transcript(context: Context, displayName: String): Flow<TranscriptRead> =
        context.onceTranscriptsExist<TranscriptRead>(TranscriptRead.Unread) { db ->
            db.transcriptDao().observe(displayName).map { TranscriptRead.Read(it) }
        }

    /**
     * One excerpt per recording on the [index] page whose words match [query], keyed by display
     * name. Empty for a query with nothing to search for, and when the search fails.
     */
    suspend fun searchPage(context: Context, index: PageIndex, query: String): Map<String, PageSearch.Excerpt> {
        val match = PageSearch.matchExpression(query) ?: return emptyMap()
        if (!TranscriptDatabase.exists(context)) return emptyMap()
        return try {
            val db = TranscriptDatabase.get(context)
            when (index) {
                PageIndex.Transcripts -> db.transcriptDao().search(match).associate { hit ->
                    hit.displayName to PageSearch.excerpt(hit.snippet, query, hit.startMs)
                }
                PageIndex.Summaries -> db.summaryDao().search(match).associate { summary ->
                    summary.displayName to PageSearch.excerpt(summary.searchText, query, atMs = null)
                }
            }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Search failed: ${t.message}")
            emptyMap()
        }
    }
}
