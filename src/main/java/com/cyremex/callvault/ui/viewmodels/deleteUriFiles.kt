package com.cyremex.callvault.ui.viewmodels

import android.content.Context
import android.net.Uri

import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.deleteFile

// Deletes each file in the list, one after another.
internal suspend fun deleteUriFiles(
    appContext: Context,
    uris: List<Uri>
) {
    // Each Boolean result is ignored, so a false return does not stop later deletes.
    uris.forEach { part -> RecordingsRepository.deleteFile(appContext, part) }
}
