/*
 * Holds a finished transcript's model id, language and update time in private shared preferences,
 * under its display name, so it can be written back later. save blocks until the copy is on disk.
 * restore rebuilds the entry, upserts it through the DAO and only then drops the copy. clear drops
 * the copy without restoring it. encode and decode turn an entry into one three-field string and
 * back.
 */
package com.cyremex.callvault.data.transcripts

import android.content.Context
import android.content.SharedPreferences
import com.cyremex.callvault.data.transcripts.db.TranscriptDao
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptState
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps a finished transcript aside, outside its row, while it is transcribed
 * again, so it can be put back if the new run does not finish.
 *
 * Only the model id, language and update time are kept, one entry per display
 * name; a restored entry is always [TranscriptState.DONE].
 */
internal object TranscribeAgainBackup {

    private const val PREFS = "cv_transcribe_again"
    /**
     * Joins the three fields. A model id or language that contains this character splits into more
     * than three parts, and decode then rejects the string.
     */
    private const val SEP = '\u001F'
    /**
     * Stands for a null model id or language, so that null is kept apart from any real text.
     */
    private const val NULL = "\u0000"

    /**
     * Returns only once the copy has been written; throws if it could not be.
     */
    suspend fun save(context: Context, entry: TranscriptEntry) {
        val ok = withContext(Dispatchers.IO) {
            // commit, not apply: the write must be done when this returns.
            prefs(context).edit().putString(entry.displayName, encode(entry)).commit()
        }
        // A false commit result becomes an exception, so callers never go on thinking a copy
        // exists when none was written.
        if (!ok) throw IllegalStateException("could not keep the current transcript aside")
    }

    /** The kept-aside transcript, if one exists. */
    fun peek(context: Context, displayName: String): TranscriptEntry? =
        prefs(context).getString(displayName, null)?.let { decode(displayName, it) }

    /**
     * apply writes in the background, so this returns before the removal reaches disk.
     */
    fun clear(context: Context, displayName: String) {
        prefs(context).edit().remove(displayName).apply()
    }

    /**
     * Put the kept-aside transcript back. Returns false when nothing was kept.
     * The transcript is put back first and only then is the copy dropped.
     */
    suspend fun restore(context: Context, dao: TranscriptDao, displayName: String): Boolean {
        val entry = peek(context, displayName) ?: return false
        dao.upsertTranscript(entry)
        // Dropped only after the upsert returns; if the upsert throws, the copy stays and restore
        // can be tried again.
        clear(context, displayName)
        AppLogger.i("CV:TranscribeAgain", "The new run did not finish; the previous transcript is kept")
        return true
    }

    /**
     * Example: model "m1", null language and updatedAt 42 give "m1", the null marker and "42",
     * joined by SEP.
     */
    internal fun encode(entry: TranscriptEntry): String = listOf(
        entry.modelId ?: NULL,
        entry.language ?: NULL,
        entry.updatedAt.toString(),
    ).joinToString(SEP.toString())

    internal fun decode(displayName: String, stored: String): TranscriptEntry? {
        val parts = stored.split(SEP)
        // Anything but exactly three parts is unreadable and is treated as no copy at all. An
        // unparsable time falls back to 0.
        if (parts.size != 3) return null
        return TranscriptEntry(
            displayName = displayName,
            state = TranscriptState.DONE,
            modelId = parts[0].takeIf { it != NULL },
            language = parts[1].takeIf { it != NULL },
            updatedAt = parts[2].toLongOrNull() ?: 0L,
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
