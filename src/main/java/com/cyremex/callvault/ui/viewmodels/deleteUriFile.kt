/*
 * Suspending wrapper that deletes the file at one Uri through the repository's deleteFile
 * extension, returning its Boolean result.
 */
package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import android.net.Uri

import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.deleteFile

internal suspend fun deleteUriFile(
    appContext: Context,
    uri: Uri
): Boolean = RecordingsRepository.deleteFile(appContext, uri)
