/*
 * Runs the batch start of re-transcriptions so that cancelling the caller's coroutine cannot
 * interrupt it partway through the list.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs [startTranscriptions] under [NonCancellable]. */
internal suspend fun startTranscriptionsNonCancellable(
    names: ArrayList<String>,
    context: Context,
    language: String,
    service: TranscriptionService,
    deleteSummary: Boolean
) = withContext(NonCancellable) {
    // Failures are still handled per name inside startTranscriptions.
    startTranscriptions(names, context, language, service, deleteSummary)
}
