/*
 * Renders the status button for one transcript entry. The transcribe-all and retry slots both go
 * to onRetry, and the view slot goes to the optional onOpen callback.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyremex.callvault.data.transcripts.TranscriptStatus
import com.cyremex.callvault.data.transcripts.db.TranscriptEntry
import com.cyremex.callvault.ui.common.TranscriptActionButton

internal class TranscriptStatusButton(
    private val percentFor: (String) -> Int,
    private val entry: TranscriptEntry,
    private val status: TranscriptStatus,
    private val onRetry: (String) -> Unit,
    private val onOpen: ((String) -> Unit)?,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Progress is read through percentFor on each composition and is not remembered; with a
        // null onOpen the view action does nothing.
        TranscriptActionButton(
            status = status,
            onTranscribeAll = remember(onRetry, entry) { RetryEntryAction(onRetry, entry) },
            onViewTranscripts = remember(onOpen, entry) { OpenEntryOrNullAction(onOpen, entry) },
            onRetry = remember(onRetry, entry) { RetryEntryAgainAction(onRetry, entry) },
            progressPercent = percentFor(entry.displayName),
        )
    }
}
