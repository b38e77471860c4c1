package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.transcripts.TranscriptRepository

/** Queues the recording for transcription again in the given language. */
internal suspend fun retryTranscription(context: Context, displayName: String, language: String) {
    // Uses the language passed in for this retry.
    TranscriptRepository.retry(context, displayName, language)
}
