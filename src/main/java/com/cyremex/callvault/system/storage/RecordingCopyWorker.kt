package com.cyremex.callvault.system.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies one recording (or its sidecar) into the Drive folder through SAF and, when asked,
 * deletes the local copy afterwards. A recording's Drive copy is entered into the catalog.
 *
 * Input: `srcUri`, `destFolderUri`, `displayName`, `mimeType`, `deleteLocalAfter`, `isSidecar`.
 * A failed copy is retried (the request's backoff spaces the tries) up to [MAX_ATTEMPTS].
 */
class RecordingCopyWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val src = inputData.getString("srcUri")?.let(Uri::parse) ?: return Result.failure()
        val folder = inputData.getString("destFolderUri")?.let(Uri::parse) ?: return Result.failure()
        val name = inputData.getString("displayName") ?: return Result.failure()
        val mime = inputData.getString("mimeType") ?: "application/octet-stream"
        val deleteLocalAfter = inputData.getBoolean("deleteLocalAfter", false)
        val isSidecar = inputData.getBoolean("isSidecar", false)
        return try {
            copy(applicationContext, src, folder, name, mime, deleteLocalAfter, isSidecar)
            Result.success()
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Copy to Drive failed (attempt ${runAttemptCount + 1}): ${t.message}")
            if (runAttemptCount + 1 < MAX_ATTEMPTS) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val TAG = "CV:RecordingCopy"
        private const val MAX_ATTEMPTS = 5

        /**
         * Copies [src] into [folderUri] as [name]. A complete copy already there is kept; a
         * partial one is replaced. Throws when the copy cannot be made or comes out short.
         */
        @Suppress("LongParameterList")
        suspend fun copy(
            context: Context,
            src: Uri,
            folderUri: Uri,
            name: String,
            mime: String,
            deleteLocalAfter: Boolean,
            isSidecar: Boolean,
        ) = withContext(Dispatchers.IO) {
            val sourceSize = SafHelper.fileSize(context, src)
            val folder = DocumentFile.fromTreeUri(context, folderUri) ?: error("Drive folder unreadable")
            val existing = folder.findFile(name)
            val verdict = existing?.let {
                if (sourceSize >= 0 && it.length() == sourceSize) ExistingCopyVerdict.COMPLETE else ExistingCopyVerdict.PARTIAL
            }
            val target = if (verdict == ExistingCopyVerdict.COMPLETE) {
                existing
            } else {
                if (verdict == ExistingCopyVerdict.PARTIAL) existing.delete()
                val created = folder.createFile(mime, name) ?: error("Could not create '$name' in Drive")
                val written = context.contentResolver.openInputStream(src)?.use { input ->
                    context.contentResolver.openOutputStream(created.uri, "w")?.use { out -> input.copyTo(out) }
                } ?: error("Could not open '$name'")
                if (sourceSize >= 0 && written != sourceSize) {
                    created.delete()
                    error("Copied $written of $sourceSize bytes")
                }
                created
            }
            var localRemoved = false
            if (deleteLocalAfter) {
                localRemoved = runCatching { DocumentFile.fromSingleUri(context, src)?.delete() == true }.getOrDefault(false)
            }
            if (!isSidecar) {
                RecordingCatalog.markDrive(
                    context, name, target.uri, sourceSize.takeIf { it >= 0 }, localRemoved, System.currentTimeMillis(),
                )
            }
            AppLogger.i(TAG, "Copied '$name' to Drive${if (localRemoved) " and removed the local copy" else ""}")
        }
    }
}
