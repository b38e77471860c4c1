/*
 * Removes one recording's transcript, found by display name, through TranscriptRepository's delete
 * call.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.transcripts.TranscriptRepository

internal suspend fun deleteTranscript(context: Context, displayName: String) =
    TranscriptRepository.delete(context, displayName)
