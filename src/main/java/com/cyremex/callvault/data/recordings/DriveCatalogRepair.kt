package com.cyremex.callvault.data.recordings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.DocumentsContract
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.system.storage.SafHelper
import com.cyremex.callvault.utils.AppLogger
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the catalog's Drive references in line with the Drive folder currently chosen.
 *
 * References into another folder tree are re-pointed to the copy of the same name in the
 * current folder, or forgotten when there is none. Copies deleted in Drive are forgotten.
 *
 * Matching is by display name, not by identity.
 */
object DriveCatalogRepair {

    private const val TAG = "CV:DriveRepair"
    private const val STATE_FILE = "cv_drive_presence"
    private const val KEY_CHECKED_AT = "checked_at"

    // Minimum interval between two presence checks.
    private const val CHECK_EVERY_MS = 6L * 60 * 60 * 1000

    /**
     * Whether a Drive document URI points into another provider or folder tree than
     * [folderUri]. A URI without a tree id is never considered stale.
     */
    internal fun isStaleReference(documentUri: String, folderUri: String): Boolean {
        val doc = treeIdOf(documentUri) ?: return false
        val folder = treeIdOf(folderUri) ?: return false
        return authorityOf(documentUri) != authorityOf(folderUri) || doc != folder
    }

    private fun treeIdOf(uri: String): String? {
        val start = uri.indexOf("/tree/").takeIf { it >= 0 } ?: return null
        // The id is compared as it appears in the string, still percent-encoded.
        return uri.substring(start + "/tree/".length).substringBefore('/').takeIf { it.isNotEmpty() }
    }

    private fun authorityOf(uri: String): String? {
        val start = uri.indexOf("://").takeIf { it >= 0 } ?: return null
        return uri.substring(start + 3).substringBefore('/').takeIf { it.isNotEmpty() }
    }

    suspend fun reconcile(context: Context): Int = withContext(Dispatchers.IO) {
        runCatching {
            val prefs = AppPreferences(context)
            // With no folder chosen, nothing counts as stale.
            val folder = prefs.getDriveFolderUri() ?: return@withContext 0
            val folderStr = folder.toString()

            val stale = RecordingCatalog.all(context)
                .mapNotNull { e -> e.driveUri?.let { e to it } }
                .filter { (_, uri) -> isStaleReference(uri, folderStr) }
            // Enumerating the folder is skipped when nothing needs repair.
            if (stale.isEmpty()) return@withContext 0

            // With duplicate display names, the last enumerated document wins.
            val inFolder = RecordingsRepository.enumerateFolder(context, folder)
                .associateBy { it.displayName }

            var repointed = 0
            var forgotten = 0
            for ((entry, uri) in stale) {
                val current = inFolder[entry.displayName]
                if (current != null) {
                    RecordingCatalog.markDrive(
                        context, entry.displayName, current.uri,
                        current.sizeBytes.takeIf { it > 0 }, false, entry.lastModified,
                    )
                    repointed++
                } else {
                    RecordingCatalog.removeCopyByUri(context, Uri.parse(uri))
                    forgotten++
                }
            }
            AppLogger.i(
                TAG,
                "Drive references repaired: $repointed re-pointed, $forgotten forgotten",
            )
            // The count of catalog entries changed, whether re-pointed or forgotten.
            repointed + forgotten
        }.getOrElse {
            AppLogger.w(TAG, "Could not repair Drive references: ${it.message}")
            0
        }
    }

    /**
     * Forgets catalog entries whose Drive copy has been deleted in Drive.
     *
     * Only a copy that the provider reports as missing while the device is online counts
     * as deleted; any other failure leaves the entry alone. Returns the number forgotten.
     */
    suspend fun forgetDeleted(context: Context): Int = withContext(Dispatchers.IO) {
        runCatching {
            val folder = AppPreferences(context).getDriveFolderUri()
            val drives = RecordingCatalog.all(context)
                .filter { it.driveUri != null }
                .map { it.displayName to it.driveUri!! }
            if (drives.isEmpty()) return@withContext 0

            // Without a valid folder the listing is null and every copy is probed one by one.
            val listed = if (SafHelper.isFolderValid(context, folder)) {
                folder?.let { listedNames(context, it) }
            } else {
                null
            }

            val gone = goneCopies(drives, listed) { presenceOf(context, Uri.parse(it)) }
            for (uri in gone) RecordingCatalog.removeCopyByUri(context, Uri.parse(uri))

            AppLogger.i(
                TAG,
                "Drive presence check: ${drives.size} Drive copies, " +
                    "folder listing ${listed?.size ?: "unavailable"}, " +
                    "${gone.size} deleted in Drive and forgotten",
            )
            gone.size
        }.getOrElse {
            AppLogger.w(TAG, "Drive presence check failed: ${it.message}")
            0
        }
    }

    /**
     * The Drive URIs to forget: copies whose name is not in [listed] (every copy when the
     * listing is null or empty) and that [presence] reports as [Presence.GONE].
     */
    internal fun goneCopies(
        rows: List<Pair<String, String>>,
        listed: Set<String>?,
        presence: (String) -> Presence,
    ): List<String> {
        // An empty listing is treated like a failed one, so every copy is probed. Names that are
        // listed are never probed, and a probe still has to report GONE before anything is
        // forgotten.
        val candidates = if (listed.isNullOrEmpty()) {
            rows
        } else {
            rows.filter { it.first !in listed }
        }
        return candidates.mapNotNull { (_, uri) ->
            uri.takeIf { presence(it) == Presence.GONE }
        }
    }

    /** The display names directly in the folder, or null when the listing failed. */
    private fun listedNames(context: Context, folder: Uri): Set<String>? = runCatching {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            folder, DocumentsContract.getTreeDocumentId(folder),
        )
        context.contentResolver.query(
            children, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
        )?.use { c ->
            buildSet {
                while (c.moveToNext()) {
                    // Rows without a display name are skipped.
                    c.getString(0)?.let(::add)
                }
            }
        }
    }.getOrNull()

    enum class Presence { PRESENT, GONE, UNKNOWN }

    /** Whether this exact URI resolves to an openable document. */
    private fun presenceOf(context: Context, uri: Uri): Presence {
        return try {
            val opened = context.contentResolver.openFileDescriptor(uri, "r")
            // A null descriptor gives no evidence either way.
            if (opened == null) Presence.UNKNOWN else opened.use { Presence.PRESENT }
        } catch (e: FileNotFoundException) {
            // Missing while offline may only mean the provider cannot reach Drive, so only a
            // validated network turns it into GONE.
            if (isOnline(context)) Presence.GONE else Presence.UNKNOWN
        } catch (e: Exception) {
            // Any other failure says nothing about whether the file still exists.
            AppLogger.d(TAG, "Drive presence unknown for one copy: ${e.javaClass.simpleName}: ${e.message}")
            Presence.UNKNOWN
        }
    }

    private fun isOnline(context: Context): Boolean = runCatching {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // A missing manager or no active network yields null, which counts as offline.
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
        // Online means an active network that has been validated.
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }.getOrDefault(false)

    /** At most one check every [CHECK_EVERY_MS]. Returns the number forgotten. */
    suspend fun forgetDeletedIfDue(context: Context, now: Long = System.currentTimeMillis()): Int {
        val state = context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE)
        // With no stamp stored, the default 0 makes the first call always run. The interval is
        // 21,600,000 ms. If the clock goes back, the difference is negative and checks pause until
        // it passes the stamp again.
        if (now - state.getLong(KEY_CHECKED_AT, 0L) < CHECK_EVERY_MS) return 0
        // Stamped before the check, so a failed check is not retried before the next interval.
        state.edit().putLong(KEY_CHECKED_AT, now).apply()
        return forgetDeleted(context)
    }
}
