/*
 * Binds one transcript entry to a share callback, passing its display name when invoked.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry

internal class ShareEntryAction(
    private val onShare: (String) -> Unit,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override operator fun invoke() {
        onShare(entry.displayName)
    }
}
