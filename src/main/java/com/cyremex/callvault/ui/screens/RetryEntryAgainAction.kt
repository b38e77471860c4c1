/*
 * Binds one transcript entry to a retry callback; like RetryEntryAction, it passes the entry's
 * display name.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry

internal class RetryEntryAgainAction(
    private val onRetry: (String) -> Unit,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override operator fun invoke() {
        onRetry(entry.displayName)
    }
}
