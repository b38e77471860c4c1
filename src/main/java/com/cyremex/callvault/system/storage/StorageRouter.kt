package com.cyremex.callvault.system.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.utils.AppLogger
import java.util.concurrent.TimeUnit

/**
 * Storage-plan routing entry point.
 *
 * Callers pass the *local* recording URI and the desired MIME type; this
 * router keeps the cloud-routing decision in one place.
 *
 * On [StorageTarget.LOCAL] this is a no-op. Otherwise the actual upload
 * is handed to [RecordingCopyWorker].
 */
object StorageRouter {

    private const val TAG = "CV:StorageRouter"

    /**
     * Gates run in a fixed order: import policy, target, Drive folder, overlap, schedule. Only a
     * recording that passes all of them is queued, and every early exit leaves it on the device.
     */
    fun route(context: Context, localUri: Uri, displayName: String, mimeType: String) {
        // Recordings that may not leave the device are never copied off it,
        // regardless of target, folder config or sync mode.
        if (!CloudCopyPolicy.mayGoToCloud(displayName)) {
            AppLogger.i(TAG, "'$displayName' was imported; leaving it on the device.")
            return
        }
        val prefs = AppPreferences(context)
        val target = prefs.storageTarget
        if (target == StorageTarget.LOCAL) return

        val folderUri = prefs.driveFolderUri
        if (folderUri == null) {
            // Configuration is missing — keep the recording local.
            AppLogger.w(TAG, "Storage target is $target but no Drive folder is configured; keeping local copy only.")
            return
        }
        // The Drive folder must never overlap the recording folder.
        if (FolderOverlap.overlaps(prefs.recordingFolderUri, folderUri)) {
            AppLogger.e(TAG,
                "The Drive folder is the recording folder or overlaps it; keeping '$displayName' on the device.")
            return
        }

        // Non-IMMEDIATE schedules leave the copy to the periodic sweep.
        if (prefs.syncScheduleMode != SyncScheduleMode.IMMEDIATE) {
            // This is reached only after the folder and overlap checks pass. The recording itself
            // is not queued here.
            SyncScheduler.apply(context)
            AppLogger.i(TAG, "Sync schedule is ${prefs.syncScheduleMode}; deferring copy of '$displayName' to the periodic sweep.")
            return
        }

        val src = localUri
        // Data holds strings and primitives, not Uri, so both URIs travel as text.
        val map = Data.Builder()
            .putString("srcUri", src.toString())
            .putString("destFolderUri", folderUri.toString())
            .putString("displayName", displayName)
            .putString("mimeType", mimeType)
            // The DRIVE target removes the local copy after upload.
            .putBoolean("deleteLocalAfter", target == StorageTarget.DRIVE)
            .build()

        // The job waits for any network connection. On retry the delay grows linearly from 30
        // seconds (30, 60, 90 s and so on).
        val request = OneTimeWorkRequestBuilder<RecordingCopyWorker>()
            .setInputData(map)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()

        // This is a plain enqueue, not unique work, so calling this twice for one recording queues
        // two copies.
        WorkManager.getInstance(context).enqueue(request)
        AppLogger.i(TAG, "Enqueued copy-to-Drive for '$displayName' (target=$target)")
    }

    /**
     * Route a freshly-written sidecar file to the same Drive folder as its
     * recording, when one is configured. The sidecar is looked up by name
     * in the recording folder.
     */
    fun routeSidecar(context: Context, recordingName: String, sidecarName: String, mimeType: String) {
        // Same boundary as [route].
        if (!CloudCopyPolicy.mayGoToCloud(recordingName)) return
        val prefs = AppPreferences(context)
        val target = prefs.storageTarget
        if (target == StorageTarget.LOCAL) return
        // Only immediate sync copies sidecars.
        if (prefs.syncScheduleMode != SyncScheduleMode.IMMEDIATE) return
        // Unlike route, a missing Drive folder returns here without logging, and the schedule
        // check above returns without applying the scheduler.
        val folderUri = prefs.driveFolderUri ?: return
        val recordingFolderUri = prefs.recordingFolderUri
        // Same overlap gate as [route].
        if (FolderOverlap.overlaps(recordingFolderUri, folderUri)) return

        if (recordingFolderUri == null) {
            AppLogger.w(TAG, "No recording folder; cannot find sidecar '$sidecarName' to copy to Drive.")
            return
        }
        // Any failure while looking the sidecar up counts as "not found".
        val srcUri = try {
            // findFile looks only at direct children of the tree root, so a sidecar inside a
            // subfolder is not found.
            DocumentFile.fromTreeUri(context, recordingFolderUri)?.findFile(sidecarName)?.uri
        } catch (_: Throwable) {
            null
        }
        if (srcUri == null) {
            AppLogger.w(TAG, "Sidecar '$sidecarName' not found in the recording folder; nothing to copy.")
            return
        }

        // With the DRIVE target the sidecar's local copy is removed after upload, the same as the
        // recording's.
        val map = Data.Builder()
            .putString("srcUri", srcUri.toString())
            .putString("destFolderUri", folderUri.toString())
            .putString("displayName", sidecarName)
            .putString("mimeType", mimeType)
            // The DRIVE target removes the local copy after upload.
            .putBoolean("deleteLocalAfter", target == StorageTarget.DRIVE)
            // Marks the job as a sidecar copy.
            .putBoolean("isSidecar", true)
            .build()

        // Same network constraint and linear 30-second backoff as the recording copy.
        val request = OneTimeWorkRequestBuilder<RecordingCopyWorker>()
            .setInputData(map)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueue(request)
        AppLogger.i(TAG, "Enqueued sidecar copy-to-Drive for '$sidecarName' (target=$target)")
    }
}
