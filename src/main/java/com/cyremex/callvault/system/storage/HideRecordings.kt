package com.cyremex.callvault.system.storage

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.utils.AppLogger
import java.io.File

/**
 * Keep recordings out of the gallery and other media scanners.
 *
 * The mechanism is `.nomedia`, an empty marker file in the recording folder, created or removed to
 * match the setting.
 */
object HideRecordings {

    private const val TAG = "CV:HideRecordings"
    const val MARKER = ".nomedia"

    /** What reconciling the marker with the setting has to do. */
    enum class Action { CREATE, DELETE, NONE }

    fun decide(wanted: Boolean, exists: Boolean, createdByUs: Boolean): Action = when {
        wanted && !exists -> Action.CREATE
        // Removes only a marker this app recorded creating, so one placed by the user or another
        // app stays. An existing marker is never recreated, whether ours or not.
        !wanted && exists && createdByUs -> Action.DELETE
        else -> Action.NONE
    }

    /** Runs off the caller's thread. */
    fun applyAsync(context: Context) {
        // Keeps the thread from holding on to the caller's context.
        val appContext = context.applicationContext
        Thread(
            { runCatching { apply(appContext) }.onFailure {
                AppLogger.w(TAG, "Could not apply: ${it.message}")
            } },
            "cv-hide-recordings"
        ).apply { isDaemon = true }.start()
    }

    /**
     * applyAsync starts a new thread per call; the lock stops two runs from both finding no marker
     * and both creating one.
     */
    @Synchronized
    fun apply(context: Context) {
        val prefs = AppPreferences(context)
        val treeUri = prefs.recordingFolderUri ?: return
        val folder = DocumentFile.fromTreeUri(context, treeUri) ?: return
        val marker = findMarker(context, treeUri, folder)
        when (decide(prefs.isHideRecordingsEnabled, marker != null, prefs.isNomediaCreatedByUs)) {
            Action.CREATE -> {
                val created = folder.createFile("application/octet-stream", MARKER)
                // If the provider gave the file another name, the marker did not land, and we must
                // not claim ownership of whatever this is.
                if (created != null && created.name == MARKER) {
                    prefs.isNomediaCreatedByUs = true
                    AppLogger.i(TAG, "Recordings hidden from media apps")
                    rescan(context, treeUri)
                } else {
                    created?.delete()
                    AppLogger.w(TAG, "The folder would not take a $MARKER file (got ${created?.name})")
                }
            }
            // Ownership is cleared only after a successful delete, so a failed delete leaves the
            // flag set and a later run retries.
            Action.DELETE -> if (marker?.delete() == true) {
                prefs.isNomediaCreatedByUs = false
                AppLogger.i(TAG, "Recordings visible to media apps again")
                rescan(context, treeUri)
            }
            Action.NONE -> Unit
        }
    }

    /**
     * Asks the media scanner to rescan the folder and its marker. Only possible for folders on the
     * primary volume, where a file path can be derived; otherwise nothing is requested.
     */
    private fun rescan(context: Context, treeUri: Uri) {
        val path = primaryPathOf(treeUri) ?: return
        runCatching {
            MediaScannerConnection.scanFile(
                context.applicationContext,
                arrayOf(File(path, MARKER).path, path),
                null,
                null
            )
        }.onFailure { AppLogger.d(TAG, "Rescan request failed: ${it.message}") }
    }

    private fun findMarker(context: Context, treeUri: Uri, folder: DocumentFile): DocumentFile? {
        // Look the marker up directly by document ID first, then fall back to listing the folder.
        val found = runCatching {
            val docId = DocumentsContract.getDocumentId(folder.uri)
            DocumentFile.fromSingleUri(
                context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, "$docId/$MARKER")
            )?.takeIf { it.exists() }
        }.getOrNull()
        // Also reached when the folder's document ID cannot be read or the direct lookup finds no
        // file.
        return found ?: folder.findFile(MARKER)
    }

    private fun primaryPathOf(treeUri: Uri): String? = runCatching {
        val docId = DocumentsContract.getTreeDocumentId(treeUri)
        // E.g. "primary:Recordings" becomes the Recordings directory under external storage; other
        // volumes yield null.
        if (!docId.startsWith("primary:")) return null
        File(Environment.getExternalStorageDirectory(), docId.removePrefix("primary:")).path
    }.getOrNull()
}
