package com.cyremex.callvault.data.recordings

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.recordings.db.RecordingEntry
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.utils.AppLogger
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets the catalog follow the recording folder both ways.
 *
 *  - A recording that is in the folder but not yet in the catalog is added by reading
 *    the folder back.
 *  - A catalog copy whose file is confirmed gone from the folder is forgotten.
 *
 * Reading and catalog writes are split: [plan] only decides, [run] reads and writes.
 */
object DeviceFolderRescan {

    private const val TAG = "CV:FolderRescan"

    /**
     * How long a recording we have that is absent from a listing is left alone,
     * measured from its last modification.
     */
    private const val SETTLE_MS = 120_000L

    data class Listed(
        val name: String,
        val uri: String,
        val sizeBytes: Long,
        val lastModified: Long,
    )

    data class Result(val added: Int, val forgotten: Int)

    /**
     * Decides what to add and which catalog copies may be forgotten, without touching
     * the folder or the catalog.
     *
     * @param allNames the folder's entries, or null when they cannot be listed. An empty
     * set is a real answer — a folder read fine and holds none of your clips — and must
     * forget those clips. null is not an answer to act on, so it forgets nothing.
     * @param inFolder whether a path still sits under the folder that was read.
     */
    internal fun plan(
        target: StorageTarget,
        audio: List<Listed>,
        allNames: Set<String>?,
        catalog: List<RecordingEntry>,
        inFolder: (String) -> Boolean,
        now: Long,
    ): Plan {
        val withLocal = catalog.filter { it.localUri != null }
        /**
         * Matching is by display name only, and only against entries that have a local copy.
         */
        val knownNames = withLocal.map { it.displayName }.toSet()
        val add = audio.filter {
            it.name !in knownNames && RecordingsRepository.seedsFromDevice(target, it.name)
        }
        /**
         * A listing that failed gives null, so a read error can never be taken for an empty folder
         * and forget copies.
         */
        val forget = if (allNames == null) {
            emptyList()
        } else {
            // The settle window keeps recent files: a copy modified 100 s ago is kept even if
            // unlisted, since 100 000 ms is not over 120 000 ms.
            withLocal
                .filter { it.displayName !in allNames && now - it.lastModified > SETTLE_MS }
                .mapNotNull { it.localUri }
                .filter(inFolder)
        }
        return Plan(add, forget)
    }

    data class Plan(val add: List<Listed>, val forgetCandidates: List<String>)

    /** Whether [uri] is a tree URI of the given provider [authority] and tree [treeId]. */
    private fun isUnderTree(uri: String, authority: String?, treeId: String): Boolean = runCatching {
        val parsed = Uri.parse(uri)
        /**
         * Any URI that fails to parse, or is not a tree URI, gives false through runCatching, so
         * it is never a forget candidate.
         */
        parsed.authority == authority && DocumentsContract.isTreeUri(parsed) &&
            DocumentsContract.getTreeDocumentId(parsed) == treeId
    }.getOrDefault(false)

    /**
     * The names in the folder, read with one query, or null when they could not be read.
     */
    private fun listedNames(context: Context, folder: Uri): Set<String>? = runCatching {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            folder, DocumentsContract.getTreeDocumentId(folder),
        )
        context.contentResolver.query(children, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                buildSet { while (cursor.moveToNext()) cursor.getString(0)?.let { add(it) } }
            }
    }.getOrNull()

    /**
     * Whether the file behind [uri] is really gone. Only a missing file counts as gone;
     * an open that fails for any other reason keeps the copy.
     */
    private fun isGone(context: Context, uri: Uri): Boolean = try {
        // The descriptor is opened only to test presence and closed at once; a null result counts
        // as present.
        context.contentResolver.openFileDescriptor(uri, "r")?.use {}
        false
    } catch (e: FileNotFoundException) {
        true
    } catch (e: IllegalArgumentException) {
        // Some providers wrap a missing document in an IllegalArgumentException.
        isMissingFileReport(e)
    } catch (e: Exception) {
        // Anything else is not evidence of absence.
        AppLogger.d(TAG, "Kept one copy, presence unknown: ${e.javaClass.simpleName}")
        false
    }

    /**
     * Whether [e] reports a missing file: a [FileNotFoundException] somewhere in its
     * cause chain, or its message naming one.
     */
    internal fun isMissingFileReport(e: IllegalArgumentException): Boolean {
        // generateSequence stops at the first null cause, so the whole chain is checked and the
        // walk always ends.
        if (generateSequence<Throwable>(e) { it.cause }.any { it is FileNotFoundException }) return true
        // Some providers put the missing-file exception only in the message text, with no cause,
        // so the text is checked too.
        return e.message?.contains("FileNotFoundException") == true
    }

    suspend fun run(context: Context): Result = withContext(Dispatchers.IO) {
        runCatching {
            val prefs = AppPreferences(context)
            val folder = prefs.recordingFolderUri
            if (!SafHelper.isFolderValid(context, folder)) {
                AppLogger.i(TAG, "Device folder not readable; nothing rescanned")
                return@runCatching Result(0, 0)
            }

            // The audio list decides what to add. allNames is a separate query over every child,
            // so a copy is forgotten only when its name is missing from the whole folder.
            val listing = RecordingsRepository.enumerateFolder(context, folder)
            val audio = listing.map { Listed(it.displayName, it.uri.toString(), it.sizeBytes, it.lastModified) }
            val treeId = DocumentsContract.getTreeDocumentId(folder)
            val plan = plan(
                target = prefs.storageTarget,
                audio = audio,
                allNames = listedNames(context, folder),
                catalog = RecordingCatalog.all(context),
                // Only copies still under the folder that was read may be forgotten.
                inFolder = { uri -> isUnderTree(uri, folder.authority, treeId!!) },
                now = System.currentTimeMillis(),
            )

            for (a in plan.add) {
                RecordingCatalog.recordLocal(context, a.name, Uri.parse(a.uri), a.sizeBytes, a.lastModified)
            }

            // Confirm each candidate is really gone before removing it.
            val gone = plan.forgetCandidates.filter { isGone(context, Uri.parse(it)) }
            // Only candidates confirmed missing are removed, and the result counts those, not all
            // candidates.
            for (uri in gone) {
                RecordingCatalog.removeCopyByUri(context, Uri.parse(uri))
            }

            AppLogger.i(
                TAG,
                "Rescanned the device folder: ${plan.add.size} added, " +
                    "${gone.size} of ${plan.forgetCandidates.size} missing forgotten",
            )
            Result(plan.add.size, gone.size)
        }.getOrElse { e ->
            AppLogger.w(TAG, "Rescan failed: ${e.message}")
            // Any failure in listing or catalog writes is logged and reported as nothing added or
            // forgotten.
            Result(0, 0)
        }
    }
}
