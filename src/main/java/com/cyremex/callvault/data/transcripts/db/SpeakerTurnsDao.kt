/*
 * Room access to speaker_turns rows by displayName: one row is written or replaced, read back,
 * listed newest first by outgoing flag, or deleted.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SpeakerTurnsDao {
    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: SpeakerTurnsEntry)

    /**
     * Returns null when no row matches this displayName.
     */
    @Query("SELECT * FROM speaker_turns WHERE displayName = :displayName LIMIT 1")
    suspend fun turnsFor(displayName: String): SpeakerTurnsEntry?

    @Query("SELECT * FROM speaker_turns WHERE outgoing = 0 AND turns != '[]' ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun recentObservations(limit: Int): List<SpeakerTurnsEntry>

    /**
     * Skips rows whose turns is exactly '[]'; newest updatedAt first, at most limit rows.
     */
    @Query("SELECT * FROM speaker_turns WHERE outgoing = 1 AND turns != '[]' ORDER BY updatedAt DESC LIMIT :limit")
    suspend fun recentOutgoing(limit: Int): List<SpeakerTurnsEntry>

    /**
     * Deleting a displayName that has no row changes nothing.
     */
    @Query("DELETE FROM speaker_turns WHERE displayName = :displayName")
    suspend fun deleteFor(displayName: String)
}
