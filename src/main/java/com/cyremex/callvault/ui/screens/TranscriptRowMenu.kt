/*
 * Renders the menu for one transcript row as a composable function object. LibraryRowActions picks
 * the menu from the entry's state and from whether a recording item exists. Each callback is
 * wrapped in an action class bound to the entry.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.transcripts.LibraryRowActions
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat

internal class TranscriptRowMenu(
    private val entry: TranscriptEntry,
    private val item: RecordingsRepository.RecordingItem?,
    private val onShare: (String) -> Unit,
    private val onSave: (String, TranscriptFormat) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onTranscribeAgain: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Actions are remembered with the callback and entry as keys, so recompositions reuse them
        // until either changes; a null item sets audioAvailable to false.
        LibraryRowMenu(
            menu = LibraryRowActions.forTranscript(entry.state, audioAvailable = item != null),
            formats = LibraryRowActions.formatsFor(LibraryRowActions.Page.Transcripts),
            onShare = remember(onShare, entry) { ShareEntryAction(onShare, entry) },
            onSave = remember(onSave, entry) { SaveEntryAction(onSave, entry) },
            onDelete = remember(onDelete, entry) { DeleteEntryAction(onDelete, entry) },
            onTranscribeAgain = remember(onTranscribeAgain, entry) { TranscribeAgainAction(onTranscribeAgain, entry) },
        )
    }
}
