/*
 * Declares Room reads and a batch upsert for recording_labels, one row per displayName; observeAll
 * emits again after each change to the table.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingLabelDao {

    @Query("SELECT * FROM recording_labels")
    suspend fun all(): List<RecordingLabelEntry>

    @Upsert
    suspend fun upsertAll(labels: List<RecordingLabelEntry>)

    @Query("SELECT * FROM recording_labels")
    fun observeAll(): Flow<List<RecordingLabelEntry>>
}
