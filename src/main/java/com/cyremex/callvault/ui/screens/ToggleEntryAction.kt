/*
 * Binds one transcript entry to the library selection, toggling it by display name when invoked.
 */
package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.db.TranscriptEntry

internal class ToggleEntryAction(
    private val selection: LibrarySelectionUi,
    private val entry: TranscriptEntry,
) : () -> Unit {
    override operator fun invoke() {
        selection.onToggle(entry.displayName)
    }
}
