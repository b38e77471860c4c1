/*
 * Declares the Room queries on transcripts and their transcript_segments, both keyed by a
 * recording's displayName. Two @Transaction default methods combine single-statement deletes and
 * inserts, so a recording's segments are swapped or removed together with no partial state in
 * between. The Flow queries re-emit when their tables change. search reads the FTS4 table and
 * joins it back to segments by rowid.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface TranscriptDao {

    /**
     * With REPLACE, a segment whose id already exists overwrites that row. An id of 0 gets a new
     * generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSegments(segments: List<TranscriptSegmentEntry>)

    /** Swap a recording's segments for [segments] in one transaction. */
    @Transaction
    suspend fun replaceSegments(displayName: String, segments: List<TranscriptSegmentEntry>) {
        // The delete must come first. Segment ids are generated, so inserting without it would
        // keep the old lines next to the new ones.
        deleteSegments(displayName)
        insertSegments(segments)
    }

    /** Remove a recording's transcript row and its segments together. */
    @Transaction
    suspend fun deleteFor(displayName: String) {
        deleteSegments(displayName)
        deleteTranscript(displayName)
    }

    /**
     * Inserts the entry, or updates the row that already has this displayName.
     */
    @Upsert
    suspend fun upsertTranscript(entry: TranscriptEntry)

    /** Emits null while the recording has no transcript row. */
    @Transaction
    @Query("SELECT * FROM transcripts WHERE displayName = :displayName")
    fun observe(displayName: String): Flow<TranscriptWithSegments?>

    @Query("SELECT * FROM transcripts WHERE displayName = :displayName")
    suspend fun findTranscript(displayName: String): TranscriptEntry?

    @Query("SELECT displayName FROM transcripts WHERE state = :state")
    suspend fun displayNamesWithState(state: TranscriptState): List<String>

    /**
     * Emits a new count each time the transcripts table changes.
     */
    @Query("SELECT COUNT(*) FROM transcripts WHERE state = :state")
    fun countWithState(state: TranscriptState): Flow<Int>

    @Query("SELECT * FROM transcripts ORDER BY updatedAt DESC")
    fun observeAllOrdered(): Flow<List<TranscriptEntry>>

    @Query("SELECT * FROM transcripts")
    suspend fun allTranscripts(): List<TranscriptEntry>

    @Query("SELECT * FROM transcripts WHERE displayName IN (:displayNames)")
    fun observeAll(displayNames: List<String>): Flow<List<TranscriptEntry>>

    /**
     * Lines come back in start order, earliest first.
     */
    @Query("SELECT * FROM transcript_segments WHERE displayName = :displayName ORDER BY startMs")
    suspend fun segmentsFor(displayName: String): List<TranscriptSegmentEntry>

    /** One hit per transcript; [query] is an FTS4 MATCH expression. */
    @Query(
        """
        SELECT s.displayName AS displayName, MIN(s.startMs) AS startMs, s.text AS snippet
        FROM transcript_segments AS s
        JOIN transcript_segments_fts AS f ON f.rowid = s.id
        WHERE transcript_segments_fts MATCH :query
        GROUP BY s.displayName
        """
    )
    /**
     * MIN(startMs) reports the earliest matching segment of each recording. With a lone MIN
     * aggregate, SQLite takes the bare s.text from that same row. Recordings with no matching
     * segment give no hit.
     */
    suspend fun search(query: String): List<TranscriptSearchHit>

    /**
     * deleteFor and replaceSegments call this.
     */
    @Query("DELETE FROM transcript_segments WHERE displayName = :displayName")
    suspend fun deleteSegments(displayName: String)

    @Query("DELETE FROM transcripts WHERE displayName = :displayName")
    suspend fun deleteTranscript(displayName: String)
}
