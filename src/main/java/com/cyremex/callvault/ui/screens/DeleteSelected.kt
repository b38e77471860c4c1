package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.LibraryRowActions
import com.cyremex.callvault.data.transcripts.TranscriptRepository

/** Deletes every picked transcript or summary depending on which list was being selected. */
internal suspend fun deleteSelected(
    picked: List<String>,
    page: LibraryRowActions.Page,
    context: Context,
) {
    // Names are deleted one at a time in list order; an empty list deletes nothing.
    picked.forEach { name ->
        when (page) {
            // The page picks the store: summaries here, whole transcripts on the next branch.
            LibraryRowActions.Page.Summaries -> TranscriptRepository.deleteSummary(context, name)
            LibraryRowActions.Page.Transcripts -> TranscriptRepository.delete(context, name)
        }
    }
}
