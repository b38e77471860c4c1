/*
 * Reads a recording's duration in milliseconds.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.transcription.AudioDecoder

/**
 * Any exception from AudioDecoder.durationMs yields 0, so 0 can also mean the read failed.
 */
private suspend fun readDurationMs(
    context: Context,
    item: RecordingsRepository.RecordingItem,
): Long =
    runCatching { AudioDecoder.durationMs(context, item.uri) }.getOrDefault(0L)
