/*
 * Binds a transcript entry to a save callback; the caller supplies the format, and the entry's
 * display name goes first.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat

internal class SaveEntryAction(
    private val onSave: (String, TranscriptFormat) -> Unit,
    private val entry: TranscriptEntry,
) : (TranscriptFormat) -> Unit {
    override operator fun invoke(format: TranscriptFormat) {
        onSave(entry.displayName, format)
    }
}
