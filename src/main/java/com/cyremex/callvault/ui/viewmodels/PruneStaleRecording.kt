package com.cyremex.callvault.ui.viewmodels

import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.utils.AppLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.pruneStaleRecording(uri: Uri) {
    // The existence check queries the documents provider, so it runs off the main thread;
    // any failure counts as "still there".
    val gone = withContext(Dispatchers.IO) {
        runCatching {
            val doc = DocumentFile.fromSingleUri(appContext, uri)
            // A null document also counts as present, so only a confirmed missing file is pruned.
            doc != null && !doc.exists()
        }.getOrDefault(false)
    }
    if (gone) {
        AppLogger.i(
            "CV:HomeViewModel", "Recording gone (deleted outside the app); pruning stale entry: $uri"
        )
        withContext(Dispatchers.IO) {
            RecordingCatalog.removeCopyByUri(appContext, uri)
        }
        // The list is reloaded only after the catalogue entry is removed.
        refresh()
    }
}
