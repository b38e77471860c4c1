/*
 * Lets callers read and change starred display names without a try/catch. Reads first check
 * TranscriptDatabase.exists and fall back to false or an empty list, so they reach the DAO only
 * when a database exists. Writes run inside runCatching and only log a warning on failure.
 */
package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.transcripts.db.RecordingFavouriteDao
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Tiny façade over [RecordingFavouriteDao] with exception-swallowing
 * semantics. Callers can use this without a try/catch.
 */
object FavouriteRepository {

    private const val TAG = "CV:FavouriteRepository"

    private fun dao(context: Context): RecordingFavouriteDao =
        TranscriptDatabase.get(context).favouriteDao()

    fun isFavourite(context: Context, displayName: String): Flow<Boolean> =
        if (TranscriptDatabase.exists(context)) dao(context).observeIsFavourite(displayName) else flowOf(false)

    fun all(context: Context): Flow<List<String>> =
        if (TranscriptDatabase.exists(context)) dao(context).observeAll() else flowOf(emptyList())

    suspend fun snapshot(context: Context): List<String> =
        if (TranscriptDatabase.exists(context)) dao(context).allFavourites() else emptyList()

    suspend fun add(context: Context, displayName: String) {
        // Unlike remove, no existence check runs here, so the DAO is reached even when no database
        // exists yet.
        runCatching { dao(context).add(displayName) }
            .onFailure { e -> AppLogger.w(TAG, "Failed to star '$displayName': ${e.message}") }
    }

    suspend fun remove(context: Context, displayName: String) {
        // With no database there can be no favourite row to delete.
        if (!TranscriptDatabase.exists(context)) return
        runCatching { dao(context).deleteFor(displayName) }
            .onFailure { e -> AppLogger.w(TAG, "Failed to unstar '$displayName': ${e.message}") }
    }

    /** Toggle. Returns the new state. */
    suspend fun toggle(context: Context, displayName: String, currentlyFavourite: Boolean): Boolean {
        if (currentlyFavourite) remove(context, displayName) else add(context, displayName)
        // The result comes from the argument, not a re-read, so a write that failed and was only
        // logged still returns the flipped value.
        return !currentlyFavourite
    }
}
