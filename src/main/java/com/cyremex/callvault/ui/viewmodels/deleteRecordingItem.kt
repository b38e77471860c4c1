/*
 * Suspending wrapper that deletes one recording through the repository's deleteRecording extension
 * and returns its Boolean result unchanged.
 */
package com.cyremex.callvault.ui.viewmodels

import android.content.Context

import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.deleteRecording

internal suspend fun deleteRecordingItem(
    appContext: Context,
    item: RecordingsRepository.RecordingItem
): Boolean = RecordingsRepository.deleteRecording(appContext, item)
