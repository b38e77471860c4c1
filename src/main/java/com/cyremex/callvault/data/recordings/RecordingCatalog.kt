package com.cyremex.callvault.data.recordings

import android.content.Context
import android.net.Uri
import com.cyremex.callvault.data.recordings.db.RecordingDao
import com.cyremex.callvault.data.recordings.db.RecordingDatabase
import com.cyremex.callvault.data.recordings.db.RecordingEntry
import com.cyremex.callvault.utils.AppLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The durable catalog of recordings: for each name, its local copy and its Drive copy.
 *
 * Removing a copy clears that copy's URI; a row left with neither copy is deleted.
 */
object RecordingCatalog {

    private const val TAG = "CV:RecordingCatalog"

    private fun dao(context: Context): RecordingDao = RecordingDatabase.get(context).recordingDao()

    // A row is read, changed and written back: one at a time, so that a change made meanwhile
    // (a refresh's rescan beside its Drive repair) is not written over.
    private val rowWrites = Mutex()

    /** Every row, newest first. */
    suspend fun all(context: Context): List<RecordingEntry> = dao(context).getAll()

    /** Whether [name] is catalogued; null when the catalog cannot be read. */
    suspend fun contains(context: Context, name: String): Boolean? =
        runCatching { dao(context).findByName(name) != null }
            .onFailure { AppLogger.w(TAG, "Catalog unreadable: ${it.message}") }
            .getOrNull()

    /** Seeds an empty catalog with what [importer] finds; a catalog with rows is left as it is. */
    suspend fun importIfEmpty(context: Context, importer: suspend () -> List<RecordingEntry>) {
        val dao = dao(context)
        if (dao.count() > 0) return
        val rows = importer()
        if (rows.isNotEmpty()) dao.upsertAll(rows)
    }

    /** Drops rows that name a sidecar (details or transcript file) rather than a recording. */
    suspend fun removeStaleSidecarRows(context: Context) {
        val dao = dao(context)
        for (name in dao.sidecarNames()) dao.deleteByName(name)
    }

    suspend fun setDuration(context: Context, displayName: String, seconds: Long) {
        dao(context).setDuration(displayName, seconds)
    }

    /**
     * Records the local copy of [name]. A Drive copy and a duration already known stay; a
     * negative size (unknown) is stored as none.
     */
    suspend fun recordLocal(context: Context, name: String, uri: Uri, sizeBytes: Long, lastModified: Long): Unit = rowWrites.withLock {
        val dao = dao(context)
        val size = sizeBytes.takeIf { it >= 0 }
        val row = dao.findByName(name)
            ?.copy(localUri = uri.toString(), localSizeBytes = size, lastModified = lastModified)
            ?: RecordingEntry(name, localUri = uri.toString(), localSizeBytes = size, lastModified = lastModified)
        dao.upsert(row)
    }

    /** [recordLocal], returning its failure instead of throwing it; null on success. */
    suspend fun recordLocalReporting(
        context: Context,
        name: String,
        uri: Uri,
        sizeBytes: Long,
        lastModified: Long,
    ): Throwable? = runCatching { recordLocal(context, name, uri, sizeBytes, lastModified) }.exceptionOrNull()

    /**
     * Records the Drive copy of [displayName]. With [localRemoved] the local copy was deleted
     * after the upload, so it is cleared.
     */
    suspend fun markDrive(
        context: Context,
        displayName: String,
        uri: Uri,
        sizeBytes: Long?,
        localRemoved: Boolean,
        lastModified: Long,
    ): Unit = rowWrites.withLock {
        val dao = dao(context)
        val existing = dao.findByName(displayName)
        val row = (existing ?: RecordingEntry(displayName, lastModified = lastModified))
            .copy(driveUri = uri.toString(), driveSizeBytes = sizeBytes)
            .let { if (localRemoved) it.copy(localUri = null, localSizeBytes = null) else it }
        dao.upsert(row)
    }

    /** Forgets the copy at [uri], whichever it is, and the row if no copy is left. */
    suspend fun removeCopyByUri(context: Context, uri: Uri) {
        val dao = dao(context)
        val text = uri.toString()
        for (row in dao.getAll()) {
            if (row.localUri == text) dao.clearLocal(row.displayName)
            if (row.driveUri == text) dao.clearDrive(row.displayName)
        }
        dao.deleteEmpty()
    }

    /** Forgets [displayName] with both its copies. */
    suspend fun removeName(context: Context, displayName: String) {
        dao(context).deleteByName(displayName)
    }
}
