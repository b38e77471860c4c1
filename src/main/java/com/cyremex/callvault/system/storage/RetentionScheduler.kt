/*
 * Keeps one daily clean-up job in WorkManager under a unique name. [apply] schedules it while any
 * of three settings is above zero: phone retention days, Drive retention days or the space limit.
 * [RetentionWorker] runs two passes over the recording catalog. The first deletes copies that are
 * past their retention period. The second re-reads the catalog and removes the local copies that
 * [StorageCapPolicy] picks to bring the phone under the space limit. Both passes delete through
 * [remove]. It drops the whole recording once no copy of it would be left.
 */
package com.cyremex.callvault.system.storage

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.ImportedRecording
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.data.recordings.db.RecordingEntry
import com.cyremex.callvault.data.recordings.deleteFile
import com.cyremex.callvault.data.recordings.deleteRecording
import com.cyremex.callvault.data.transcripts.FavouriteRepository
import com.cyremex.callvault.utils.AppLogger
import java.util.concurrent.TimeUnit

/**
 * Schedules the daily clean-up at the retention time while a retention period or the space limit
 * is set, and cancels it when all are off.
 */
object RetentionScheduler {

    private const val TAG = "CV:RetentionScheduler"
    internal const val WORK_NAME = "recording_cleanup"
    private const val DAY_MS = 86_400_000L

    fun apply(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = AppPreferences(context)
        val work = WorkManager.getInstance(context)
        // All three settings at zero or below, for example 0 days, 0 days and 0 bytes, cancel any
        // scheduled job.
        if (prefs.retentionLocalDays <= 0 && prefs.retentionDriveDays <= 0 && prefs.storageCapBytes <= 0L) {
            work.cancelUniqueWork(WORK_NAME)
            return
        }
        // Passing null for the weekday asks for the next daily time. For example, at 22:00 with
        // the clean-up set for 03:00, the first run comes 5 hours later.
        val delay = SyncScheduler.delayUntilNext(now, prefs.retentionTimeHour, prefs.retentionTimeMinute, null)
        val request = PeriodicWorkRequestBuilder<RetentionWorker>(1L, TimeUnit.DAYS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        // UPDATE keeps a single job under this name and gives the existing job the new initial
        // delay.
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        AppLogger.i(TAG, "Clean-up scheduled, first in ${delay / 60_000} min")
    }

    /**
     * Deletes the phone and Drive copies older than their own retention period (the phone's counts
     * for both while they are linked), then the local copies that
     * [StorageCapPolicy.selectForEviction] picks to bring the phone under the space limit.
     */
    class RetentionWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val ctx = applicationContext
            val prefs = AppPreferences(ctx)
            val now = System.currentTimeMillis()
            val localDays = prefs.retentionLocalDays
            // While the periods are linked, the Drive copies expire on the phone's period and the
            // Drive setting is ignored.
            val driveDays = if (prefs.isRetentionLinked) localDays else prefs.retentionDriveDays
            var expired = 0
            for (row in RecordingCatalog.all(ctx)) {
                // The age of a copy is measured from the row's lastModified. With 30 days, a copy
                // expires when lastModified is earlier than now minus 2,592,000,000 ms. A period
                // of zero or less turns its side off.
                val local = row.localUri != null && localDays > 0 && row.lastModified < now - localDays * DAY_MS
                val drive = row.driveUri != null && driveDays > 0 && row.lastModified < now - driveDays * DAY_MS
                if (local || drive) {
                    remove(ctx, row, local, drive)
                    expired++
                }
            }
            // The catalog is read again so that recordings removed in the first pass do not count
            // toward the space limit. Only rows that still have a phone copy are candidates.
            val left = RecordingCatalog.all(ctx).filter { it.localUri != null }
            val favourites = FavouriteRepository.snapshot(ctx).toSet()
            val evict = StorageCapPolicy.selectForEviction(
                left.map {
                    // A row with an unknown local size counts as 0 bytes here.
                    StorageCapPolicy.Candidate(
                        it.displayName, it.localSizeBytes ?: 0L, it.lastModified,
                        isFavourite = it.displayName in favourites,
                        isImported = ImportedRecording.isImported(it.displayName),
                    )
                },
                prefs.storageCapBytes,
            ).toSet()
            // Only the phone copy is evicted. For a recording that has no Drive copy, this removes
            // the whole recording.
            left.filter { it.displayName in evict }.forEach { remove(ctx, it, local = true, drive = false) }
            AppLogger.i(TAG, "Clean-up: $expired past their period, ${evict.size} over the space limit")
            return Result.success()
        }

        /**
         * Deletes the [local] and [drive] copies of [row]; when no copy is left, the whole
         * recording goes with its sidecars, as the library's delete does.
         */
        private suspend fun remove(ctx: Context, row: RecordingEntry, local: Boolean, drive: Boolean) {
            // If every copy the row still has is being deleted, the recording is deleted with its
            // sidecars through the repository. An example is an expiring local copy when driveUri
            // is null.
            if ((local || row.localUri == null) && (drive || row.driveUri == null)) {
                val uri = Uri.parse(row.localUri ?: row.driveUri)
                RecordingsRepository.deleteRecording(ctx, RecordingsRepository.RecordingItem(uri, row.displayName))
                return
            }
            // Otherwise only the chosen copy is deleted, and the other copy stays in place.
            if (local) RecordingsRepository.deleteFile(ctx, Uri.parse(row.localUri))
            if (drive) RecordingsRepository.deleteFile(ctx, Uri.parse(row.driveUri))
        }
    }
}
