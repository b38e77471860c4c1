/*
 * Exposes the repository's folder scan as an extension, returning its entries unchanged.
 */
package com.cyremex.callvault.data.recordings

import android.content.Context

import com.cyremex.callvault.data.recordings.db.RecordingEntry

suspend fun RecordingsRepository.scanRecordingFolders(context: Context): List<RecordingEntry> {
    return scanFolders(context)
}
