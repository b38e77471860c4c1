/*
 * Saves a call's note text by passing the context, display name and text straight to
 * RecordingExtrasRepository.saveNote, suspending until it returns.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context

import com.cyremex.callvault.data.waveform.RecordingExtrasRepository

/** Saves [text] as the call's note. */
internal suspend fun saveRecordingNote(
    context: android.content.Context,
    displayName: String,
    text: String,
) {
    RecordingExtrasRepository.saveNote(context, displayName, text)
}
