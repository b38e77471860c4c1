/*
 * Asks TranscribeAgain to re-transcribe each named recording in list order, with the same
 * language, service and summary flag for all.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.transcripts.TranscribeAgain
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.utils.AppLogger

/** Starts "Transcribe Again" for each of [names], logging the ones that fail. */
internal suspend fun startTranscriptions(
    names: ArrayList<String>,
    context: Context,
    language: String,
    service: TranscriptionService,
    deleteSummary: Boolean
) {
    val repo = TranscribeAgain
    // Each failure is logged with its message and skipped, so later names still start.
    names.forEach { n ->
        try { repo.start(context, n, language, service, deleteSummary) }
        catch (e: Throwable) { AppLogger.w("CV:TranscribeAgain", "Not started: ${e.message}") }
    }
}
