package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CallSummaryDao {

    /**
     * An upsert updates a stored summary in place, so the full-text triggers re-index it; a
     * REPLACE would delete the row without firing them.
     */
    @Upsert
    suspend fun upsert(entry: CallSummaryEntry)

    @Query("SELECT * FROM call_summaries WHERE displayName = :displayName")
    suspend fun summary(displayName: String): CallSummaryEntry?

    @Query("DELETE FROM call_summaries WHERE displayName = :displayName")
    suspend fun deleteFor(displayName: String)

    @Query("SELECT COUNT(*) FROM call_summaries")
    fun countAll(): Flow<Int>

    /** Newest summary first. */
    @Query("SELECT displayName FROM call_summaries ORDER BY createdAt DESC")
    fun observeAllDisplayNames(): Flow<List<String>>

    /** The summaries whose search text matches [query], an FTS4 MATCH expression. */
    @Query(
        """
        SELECT c.displayName, c.document, c.model, c.createdAt, c.searchText
        FROM call_summaries AS c
        JOIN call_summaries_fts AS f ON f.rowid = c.rowid
        WHERE call_summaries_fts MATCH :query
        """
    )
    suspend fun search(query: String): List<CallSummaryEntry>
}
