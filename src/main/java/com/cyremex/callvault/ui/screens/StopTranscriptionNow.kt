package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.transcription.TranscriptionScheduler

/** Stops transcription through the scheduler right away. */
internal suspend fun stopTranscriptionNow(context: Context) =
    TranscriptionScheduler.stopNow(context)
