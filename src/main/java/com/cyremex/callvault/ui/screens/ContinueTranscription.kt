/*
 * Decides whether a local transcription starts at once or waits for the user's confirmation. The
 * recording's duration is found by matching displayName in the library list and measured on the IO
 * dispatcher. LongTranscriptionWarning then weighs that duration with the import flag and the
 * confirm-before-run preference. A NONE result calls enqueueTranscription straight away. Any other
 * result stores a TranscribeRequest in confirmTranscribe instead, carrying the duration and, when
 * it is known, a time estimate.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.transcription.AudioDecoder
import com.cyremex.callvault.transcription.LongTranscriptionWarning
import com.cyremex.callvault.transcription.TranscriptionEstimate
import com.cyremex.callvault.transcription.TranscriptionRouting
import com.cyremex.callvault.ui.common.TranscribeRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Enqueues the transcription, or asks for confirmation first when the long-recording
 * warning calls for it. */
internal suspend fun continueTranscription(
    isImport: Boolean,
    prefs: AppPreferences,
    enqueueTranscription: (String, String) -> Unit,
    displayName: String,
    language: String,
    libraryRecordings: List<RecordingsRepository.RecordingItem>,
    context: Context,
    confirmTranscribe: MutableState<TranscribeRequest?>,
) {
    // Measuring the duration runs off the main thread; an unknown recording counts as 0 ms.
    val durationMs = withContext(Dispatchers.IO) {
        // Only the first recording with a matching displayName is measured.
        libraryRecordings.find { it.displayName == displayName }?.uri
            ?.let { AudioDecoder.durationMs(context, it) } ?: 0L
    }
    if (
        LongTranscriptionWarning.confirmation(
            isCloud = false,
            isImport = isImport,
            confirmBeforeRun = prefs.transcriptionConfirmBeforeRun,
            audioMs = durationMs,
        ) == LongTranscriptionWarning.Confirmation.NONE
    ) {
        enqueueTranscription(displayName, language)
    } else {
        confirmTranscribe.value = TranscribeRequest(
            displayName = displayName,
            estimateMs = if (durationMs > 0) {
                TranscriptionEstimate.estimateMs(durationMs, TranscriptionRouting.runCost(prefs))
            } else {
                null
            },
            language = language,
            audioMs = durationMs,
        )
    }
}
