/*
 * Declares the Room queries on recording_favourites, where a row holding a displayName marks that
 * recording as starred. Room re-runs the Flow reads after each write to the table, and the suspend
 * reads give the same answers once.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingFavouriteDao {

    @Query("SELECT EXISTS(SELECT 1 FROM recording_favourites WHERE displayName = :displayName)")
    fun observeIsFavourite(displayName: String): Flow<Boolean>

    @Query("SELECT displayName FROM recording_favourites")
    fun observeAll(): Flow<List<String>>

    @Query("SELECT displayName FROM recording_favourites")
    suspend fun allFavourites(): List<String>

    /** Starring a recording that is already a favourite changes nothing. */
    @Query("INSERT OR IGNORE INTO recording_favourites (displayName) VALUES (:displayName)")
    suspend fun add(displayName: String)

    /**
     * Unstarring a recording that has no row deletes nothing and raises no error.
     */
    @Query("DELETE FROM recording_favourites WHERE displayName = :displayName")
    suspend fun deleteFor(displayName: String)

    @Query("SELECT EXISTS(SELECT 1 FROM recording_favourites WHERE displayName = :displayName)")
    suspend fun isFavourite(displayName: String): Boolean
}
