package com.cyremex.callvault.data.recordings.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes the recording catalog. One row per display name, with the local and the
 * Drive copy side by side.
 */
@Dao
interface RecordingDao {
    @Upsert
    suspend fun upsert(entry: RecordingEntry)

    @Upsert
    suspend fun upsertAll(entries: List<RecordingEntry>)

    /** Which copies each name has, again on every change to the table. */
    @Query("SELECT displayName, localUri, driveUri FROM recordings")
    fun observeCopies(): Flow<List<RecordingCopies>>

    /** Newest first; ties are broken by name. */
    @Query("SELECT * FROM recordings ORDER BY lastModified DESC, displayName DESC")
    suspend fun getAll(): List<RecordingEntry>

    /** Rows that name a sidecar (.md or .json) rather than a recording. */
    @Query("SELECT displayName FROM recordings WHERE displayName LIKE '%.md' OR displayName LIKE '%.json'")
    suspend fun sidecarNames(): List<String>

    @Query("SELECT COUNT(*) FROM recordings")
    suspend fun count(): Int

    @Query("SELECT * FROM recordings WHERE displayName = :displayName LIMIT 1")
    suspend fun findByName(displayName: String): RecordingEntry?

    @Query("UPDATE recordings SET driveUri = :driveUri, driveSizeBytes = :driveSizeBytes WHERE displayName = :displayName")
    suspend fun setDrive(displayName: String, driveUri: String, driveSizeBytes: Long?)

    @Query("UPDATE recordings SET localUri = NULL, localSizeBytes = NULL WHERE displayName = :displayName")
    suspend fun clearLocal(displayName: String)

    @Query("UPDATE recordings SET driveUri = NULL, driveSizeBytes = NULL WHERE displayName = :displayName")
    suspend fun clearDrive(displayName: String)

    @Query("UPDATE recordings SET durationSeconds = :durationSeconds WHERE displayName = :displayName")
    suspend fun setDuration(displayName: String, durationSeconds: Long)

    @Query("DELETE FROM recordings WHERE displayName = :displayName")
    suspend fun deleteByName(displayName: String)

    /** Drops rows that are left with neither copy. */
    @Query("DELETE FROM recordings WHERE localUri IS NULL AND driveUri IS NULL")
    suspend fun deleteEmpty()
}
