package com.cyremex.callvault.data.transcripts

import android.content.Context
import com.cyremex.callvault.data.recordings.RecordingsRepository.RecordingItem
import com.cyremex.callvault.data.transcripts.db.RecordingLabelEntry
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Records a display label for every recording of the library in [TranscriptDatabase], keyed by
 * the recording's display name.
 */
object LibraryLabels {

    private const val TAG = "CV:LibraryLabels"

    /** Record the label of every recording in [loaded] that is new or whose label has changed. */
    suspend fun refresh(context: Context, loaded: List<RecordingItem>) {
        // Nothing is recorded until the transcript database exists.
        if (!TranscriptDatabase.exists(context)) return
        try {
            val dao = TranscriptDatabase.get(context).labelDao()
            val changed = changed(stored = dao.all(), loaded = loaded)
            // Skip the write when every label is already stored the same way.
            if (changed.isNotEmpty()) dao.upsertAll(changed)
        } catch (t: Throwable) {
            // Failures are logged and not rethrown, so refresh never throws to its caller.
            AppLogger.w(TAG, "Could not record the recordings' labels: ${t.message}")
        }
    }

    /**
     * Every library label keyed by the recording's display name.
     *
     * Emits an empty map while the transcript database does not exist.
     */
    fun observe(context: Context): Flow<Map<String, RecordingLabelEntry>> =
        onceTranscriptsExist(context, emptyMap()) { db ->
            db.labelDao().observeAll().map { labels -> labels.associateBy { it.displayName } }
        }

    /** The labels to write: the ones that are not already stored the same way. */
    fun changed(
        stored: List<RecordingLabelEntry>,
        loaded: List<RecordingItem>,
    ): List<RecordingLabelEntry> {
        // If several stored entries share a display name, associateBy keeps the last one.
        val byName = stored.associateBy { it.displayName }
        // An entry is kept when nothing is stored under its display name or the stored entry
        // differs. For example, an item with no contact name and number "555" gets label "555".
        return loaded.map { of(it) }.filter { byName[it.displayName] != it }
    }

    /** The label of [item]: its contact name, else its number, else its display name. */
    fun of(item: RecordingItem): RecordingLabelEntry = RecordingLabelEntry(
        item.displayName,
        item.contactName ?: item.number ?: item.displayName,
        item.displayDate,
    )
}
