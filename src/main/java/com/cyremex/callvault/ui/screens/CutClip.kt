/*
 * Cuts a range of a recording into a new clip file; any exception is logged as a warning and
 * returned as null.
 */
package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.clips.ClipCutter
import com.cyremex.callvault.data.clips.ClipFiles
import com.cyremex.callvault.data.clips.ClipRange
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.utils.AppLogger

/**
 * ClipFiles.newFile runs inside runCatching too, so its failure also yields null.
 */
private suspend fun cutClip(
    context: Context,
    item: RecordingsRepository.RecordingItem,
    range: ClipRange,
    name: String,
): ClipCutter.Result? =
    runCatching { ClipCutter.cut(context, item.uri, range, ClipFiles.newFile(context, name)) }
        .onFailure { AppLogger.w("CV:ShareClip", "Clip failed: ${it.message}") }
        .getOrNull()
