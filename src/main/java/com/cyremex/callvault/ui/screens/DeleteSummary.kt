package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.TranscriptRepository

/** Deletes the summary stored for a recording. */
private suspend fun deleteSummary(context: Context, displayName: String) {
    // Suspends until the repository call returns, so call it from a coroutine.
    TranscriptRepository.deleteSummary(context, displayName)
}
