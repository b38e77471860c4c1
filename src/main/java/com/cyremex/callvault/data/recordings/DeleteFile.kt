package com.cyremex.callvault.data.recordings

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import com.cyremex.callvault.utils.AppLogger

suspend fun RecordingsRepository.deleteFile(context: Context, uri: Uri): Boolean {
    val deleted = try {
        // A null DocumentFile, a false delete or a thrown error all count as not deleted, so the
        // catalog entry stays.
        DocumentFile.fromSingleUri(context, uri)?.delete() == true
    } catch (t: Throwable) {
        AppLogger.w(TAG, "Failed to delete file $uri: ${t.message}")
        false
    }
    // Only drop the catalog entry once the file is gone. If the delete
    // failed, keep the entry so the next sweep can retry.
    if (deleted) {
        RecordingCatalog.removeCopyByUri(context, uri)
    } else {
        AppLogger.w(TAG, "Keeping the catalog entry for $uri so the next sweep can retry the delete")
    }
    return deleted
}
