/*
 * Binds one transcript entry to an open callback, passing its display name when invoked.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry

internal class OpenEntryAction(
    private val onOpen: (String) -> Unit,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(entry.displayName)
    }
}
