/*
 * Binds a transcript entry to an optional open callback; invoking does nothing when it is null.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry

internal class OpenEntryOrNullAction(
    private val onOpen: ((String) -> Unit)?,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override operator fun invoke() {
        onOpen?.invoke(entry.displayName)
    }
}
