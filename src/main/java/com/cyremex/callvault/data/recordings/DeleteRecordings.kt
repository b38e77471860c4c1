/*
 * Deletes recordings in bulk. It first deletes every original, then walks each configured folder
 * once, deleting files named like any recording or its transcript sidecar. Last, it clears the
 * catalog for each name. Failures are logged and skipped, and the caller gets no result.
 */
package com.cyremex.callvault.data.recordings

import android.content.Context

import androidx.documentfile.provider.DocumentFile

import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.system.interop.TranscriptSidecar
import com.cyremex.callvault.utils.AppLogger

suspend fun RecordingsRepository.deleteRecordings(
        items: List<RecordingsRepository.RecordingItem>,
        context: Context
    ) {
        // An empty list returns before any preferences or folders are touched.
        if (items.isEmpty()) return

        for (item in items) {
            try {
                DocumentFile.fromSingleUri(context, item.uri)?.delete()
            } catch (t: Throwable) {
                AppLogger.w(TAG, "Failed to delete ${item.uri}: ${t.message}")
            }
        }

        // Sets give constant-time lookups while listing folders, and duplicate names collapse into
        // one entry.
        val namesToDelete = HashSet<String>()
        for (item in items) {
            namesToDelete.add(item.displayName)
        }
        val sidecarNamesToDelete = HashSet<String>()
        for (item in items) {
            sidecarNamesToDelete.add(TranscriptSidecar.sidecarNameFor(item.displayName))
        }

        val prefs = AppPreferences(context)
        val folderUris = listOfNotNull(prefs.recordingFolderUri, prefs.driveFolderUri)
        for (folderStr in folderUris) {
            try {
                // A folder that cannot be opened as a tree is skipped.
                val folder = DocumentFile.fromTreeUri(context, folderStr) ?: continue
                for (file in folder.listFiles()) {
                    if (file.isFile &&
                        (namesToDelete.contains(file.name) ||
                            sidecarNamesToDelete.contains(file.name))
                    ) {
                        file.delete()
                    }
                }
            } catch (t: Throwable) {
                // One failing folder ends only its own scan.
                AppLogger.w(TAG, "Failed to delete copies in $folderStr: ${t.message}")
            }
        }

        // Drop every catalog entry recorded for each deleted name.
        for (item in items) {
            RecordingCatalog.removeName(context, item.displayName)
        }
    }
