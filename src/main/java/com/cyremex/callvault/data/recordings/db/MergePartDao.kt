package com.cyremex.callvault.data.recordings.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The part map of each merged recording. */
@Dao
interface MergePartDao {
    /** The names of all merged recordings. */
    @Query("SELECT DISTINCT mergedName FROM merge_parts")
    suspend fun allMergedNames(): List<String>

    /** The parts of one merged recording, in order; empty when it is no merge. */
    @Query("SELECT * FROM merge_parts WHERE mergedName = :mergedName ORDER BY position")
    suspend fun partsOf(mergedName: String): List<MergePartEntry>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(parts: List<MergePartEntry>)

    @Query("DELETE FROM merge_parts WHERE mergedName = :mergedName")
    suspend fun deleteFor(mergedName: String)
}
