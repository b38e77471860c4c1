/*
 * Binds one transcript entry to a delete callback, passing its display name when invoked.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry

internal class DeleteEntryAction(
    private val onDelete: (String) -> Unit,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override operator fun invoke() {
        onDelete(entry.displayName)
    }
}
