package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.transcripts.db.RecordingFlagDao
import com.cyremex.callvault.data.transcripts.db.RecordingFlagEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.utils.AppLogger

/**
 * Façade over [RecordingFlagDao]: flags mark moments within a recording, in milliseconds from
 * its start. Failures are logged, never thrown.
 */
object FlagRepository {

    private const val TAG = "CV:FlagRepository"

    private fun dao(context: Context): RecordingFlagDao = TranscriptDatabase.get(context).flagDao()

    /** Store the moments flagged during a call. No flags, no database access. */
    suspend fun save(context: Context, displayName: String, offsetsMs: List<Long>) {
        if (offsetsMs.isEmpty()) return
        runCatching { dao(context).addAll(offsetsMs.map { RecordingFlagEntry(displayName, it) }) }
            .onFailure { e -> AppLogger.w(TAG, "Failed to save flags of '$displayName': ${e.message}") }
    }

    suspend fun remove(context: Context, displayName: String, atMs: Long) {
        if (!TranscriptDatabase.exists(context)) return
        runCatching { dao(context).remove(displayName, atMs) }
            .onFailure { e -> AppLogger.w(TAG, "Failed to remove a flag of '$displayName': ${e.message}") }
    }
}
