package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordingFlagDao {

    /** A flag already set at the same moment is kept as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addAll(flags: List<RecordingFlagEntry>)

    /** The moments flagged in a recording, earliest first. */
    @Query("SELECT atMs FROM recording_flags WHERE displayName = :displayName ORDER BY atMs")
    suspend fun flagsFor(displayName: String): List<Long>

    @Query("DELETE FROM recording_flags WHERE displayName = :displayName AND atMs = :atMs")
    suspend fun remove(displayName: String, atMs: Long)
}
