/*
 * Room DAO that reads and writes tag assignments on recordings, keyed by display name. Suspend
 * calls change or read rows once, while Flow queries emit again whenever recording_tags changes.
 * Tag lists are sorted without regard to case.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingTagDao {

    /**
     * On a conflict the existing row is replaced, so adding the same assignment again does not
     * throw.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(entry: RecordingTagEntry)

    @Query("DELETE FROM recording_tags WHERE displayName = :displayName AND tag = :tag")
    suspend fun remove(displayName: String, tag: String)

    @Query("SELECT tag FROM recording_tags WHERE displayName = :displayName ORDER BY tag COLLATE NOCASE")
    fun observeFor(displayName: String): Flow<List<String>>

    /**
     * One-time snapshot of the same list that observeFor streams.
     */
    @Query("SELECT tag FROM recording_tags WHERE displayName = :displayName ORDER BY tag COLLATE NOCASE")
    suspend fun tagsFor(displayName: String): List<String>

    @Query("SELECT DISTINCT tag FROM recording_tags ORDER BY tag COLLATE NOCASE")
    suspend fun allTags(): List<String>

    /**
     * Emits one TagCount per distinct tag with the number of rows that carry it, so two recordings
     * tagged "work" give a count of 2.
     */
    @Query("SELECT tag, COUNT(*) AS count FROM recording_tags GROUP BY tag ORDER BY tag COLLATE NOCASE")
    fun observeAll(): Flow<List<TagCount>>

    @Query("SELECT * FROM recording_tags ORDER BY tag COLLATE NOCASE ASC")
    fun observeAllAssignments(): Flow<List<RecordingTagEntry>>

    /**
     * DISTINCT collapses repeated rows, so each display name appears only once for the tag.
     */
    @Query("SELECT DISTINCT displayName FROM recording_tags WHERE tag = :tag")
    fun observeTagged(tag: String): Flow<List<String>>

    /** Wipe every tag attached to a file. */
    @Query("DELETE FROM recording_tags WHERE displayName = :displayName")
    suspend fun deleteFor(displayName: String)

    /** Rename a tag across every file. */
    @Query("UPDATE OR IGNORE recording_tags SET tag = :to WHERE tag = :from")
    suspend fun renameEverywhere(from: String, to: String)

    /** Delete a tag from every file. */
    @Query("DELETE FROM recording_tags WHERE tag = :tag")
    suspend fun deleteEverywhere(tag: String)
}
