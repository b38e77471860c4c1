package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.waveform.RecordingExtrasRepository

/**
 * Delegates to the extras repository, where the note is keyed by the recording's display name.
 */
internal suspend fun saveRecordingNote(context: Context, displayName: String, text: String) =
    RecordingExtrasRepository
        .saveNote(context, displayName, text)
