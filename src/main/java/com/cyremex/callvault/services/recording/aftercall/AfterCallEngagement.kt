package com.cyremex.callvault.services.recording.aftercall

import android.content.Context

import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.utils.AppLogger

/**
 * Whether a kept recording shows any sign of having been used.
 *
 * A recording counts as used when it has a favourite, flag, tag, note or transcript.
 *
 * The check is deliberately fail-safe: a database that cannot be read is treated
 * as in use, because the alternative is deleting something the person relied on.
 */
object AfterCallEngagement {
    private const val TAG = "CV:AfterCall"

    /**
     * Checks run in order and stop at the first sign of use, so later tables are read only when
     * every earlier check came back empty.
     */
    suspend fun isEngaged(context: Context, displayName: String): Boolean {
        // No database means nothing could have been recorded about this call.
        if (!TranscriptDatabase.exists(context)) return false
        return try {
            val db = TranscriptDatabase.get(context)
            // A missing favourite, flag, tag, note and transcript all together mean unused; any
            // one of them is enough to keep.
            when {
                db.favouriteDao().isFavourite(displayName) -> true
                db.flagDao().flagsFor(displayName).isNotEmpty() -> true
                db.tagDao().tagsFor(displayName).isNotEmpty() -> true
                db.noteDao().note(displayName) != null -> true
                else -> db.transcriptDao().findTranscript(displayName) != null
            }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Could not read how a held recording was used; keeping it: ${t.message}")
            // Unknown is not "unused": keep the recording rather than risk data loss.
            true
        }
    }
}
