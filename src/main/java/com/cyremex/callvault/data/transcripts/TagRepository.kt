package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.transcripts.db.RecordingTagDao
import com.cyremex.callvault.data.transcripts.db.RecordingTagEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.utils.AppLogger

/**
 * Façade over [RecordingTagDao]. Typed names go through [TagName.canonical], so a tag typed in
 * another case joins the existing one. Failures are logged, never thrown.
 */
object TagRepository {

    private const val TAG = "CV:TagRepository"

    private fun dao(context: Context): RecordingTagDao = TranscriptDatabase.get(context).tagDao()

    /** Tag a recording with [text]; nothing happens when no name is left once normalised. */
    suspend fun add(context: Context, displayName: String, text: String) {
        runCatching {
            val dao = dao(context)
            val tag = TagName.canonical(text, dao.allTags()) ?: return
            dao.add(RecordingTagEntry(displayName, tag))
        }.onFailure { e -> AppLogger.w(TAG, "Failed to tag '$displayName': ${e.message}") }
    }

    suspend fun remove(context: Context, displayName: String, tag: String) {
        if (!TranscriptDatabase.exists(context)) return
        runCatching { dao(context).remove(displayName, tag) }
            .onFailure { e -> AppLogger.w(TAG, "Failed to untag '$displayName': ${e.message}") }
    }

    /**
     * Rename [tag] on every recording. A new name that matches another existing tag merges the
     * two: recordings that carried both keep one row, under the existing name.
     */
    suspend fun rename(context: Context, tag: String, newName: String) {
        if (!TranscriptDatabase.exists(context)) return
        runCatching {
            val dao = dao(context)
            val to = TagName.canonical(newName, dao.allTags() - tag) ?: return
            if (to == tag) return
            dao.renameEverywhere(tag, to)
            // The rename skipped the rows that would have duplicated the new name.
            dao.deleteEverywhere(tag)
        }.onFailure { e -> AppLogger.w(TAG, "Failed to rename tag: ${e.message}") }
    }

    suspend fun deleteEverywhere(context: Context, tag: String) {
        if (!TranscriptDatabase.exists(context)) return
        runCatching { dao(context).deleteEverywhere(tag) }
            .onFailure { e -> AppLogger.w(TAG, "Failed to delete tag: ${e.message}") }
    }
}
