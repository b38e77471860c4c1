/*
 * Deletes one recording: first its own document, then any file in the configured recording or
 * drive folder named exactly like it or its transcript or metadata sidecar, then every catalog
 * entry for its name. Returns true when at least one delete succeeded.
 */
package com.cyremex.callvault.data.recordings

import android.content.Context

import androidx.documentfile.provider.DocumentFile

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.system.interop.MetadataSidecar
import com.cyremex.callvault.system.interop.TranscriptSidecar
import com.cyremex.callvault.utils.AppLogger

suspend fun RecordingsRepository.deleteRecording(
        context: Context,
        item: RecordingsRepository.RecordingItem,
    ): Boolean {
        // Any successful delete sets this, so removing a copy still yields true when the original
        // was already gone.
        var anyDeleted = false

        // 1. Delete the original file.
        try {
            val srcDoc = DocumentFile.fromSingleUri(context, item.uri)
            if (srcDoc != null && srcDoc.delete()) {
                anyDeleted = true
            }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Failed to delete ${item.uri}: ${t.message}")
        }

        // 2. Also delete copies and sidecars from the configured folders
        val prefs = AppPreferences(context)
        // listOfNotNull drops unset folders; with neither set, only the original is deleted.
        val folderUris = listOfNotNull(prefs.recordingFolderUri, prefs.driveFolderUri)
        for (folderStr in folderUris) {
            try {
                val folder = DocumentFile.fromTreeUri(context, folderStr)
                    ?: continue
                val txtName = TranscriptSidecar.sidecarNameFor(item.displayName)
                val metaName = MetadataSidecar.sidecarNameFor(item.displayName)
                for (file in folder.listFiles()) {
                    if (file.isFile && (file.name == item.displayName ||
                                file.name == txtName ||
                                file.name == metaName)) {
                        if (file.delete()) anyDeleted = true
                    }
                }
            } catch (t: Throwable) {
                // An exception ends the scan of this folder only; the next folder is still
                // searched.
                AppLogger.w(TAG, "Failed to delete copy of ${item.displayName} in $folderStr: ${t.message}")
            }
        }

        // Drop every catalog entry recorded for this name.
        RecordingCatalog.removeName(context, item.displayName)

        // The catalog is cleared even when this is false, unlike deleteFile, which keeps the entry
        // when its delete fails.
        return anyDeleted
    }
