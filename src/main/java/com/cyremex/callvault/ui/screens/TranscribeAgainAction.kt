/*
 * Binds one transcript entry to a transcribe-again callback, passing the entry's display name each
 * time it runs.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry

internal class TranscribeAgainAction(
    private val onTranscribeAgain: (String) -> Unit,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override operator fun invoke() {
        onTranscribeAgain(entry.displayName)
    }
}
