/*
 * Turns the upload schedule settings into a periodic WorkManager job under a unique name. [apply]
 * cancels the job for the immediate schedule or for local-only storage. For the other schedules it
 * enqueues a daily or weekly job. [delayUntilNext] computes the first run's delay, and
 * RetentionScheduler uses it too. Each [DriveSweepWorker] run selects recordings that have a phone
 * copy but no Drive copy. It sorts them with DriveSweepOrder and copies them one at a time through
 * RecordingCopyWorker.copy, in the same run rather than as separate jobs.
 */
package com.cyremex.callvault.system.storage

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.StorageTarget
import com.cyremex.callvault.data.SyncScheduleMode
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.utils.AppLogger
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic Drive sweep for the daily and weekly upload schedules, and cancels it
 * for the immediate one (each recording is then copied as it is made).
 */
object SyncScheduler {

    private const val TAG = "CV:SyncScheduler"
    internal const val WORK_NAME = "drive_sweep"

    fun apply(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = AppPreferences(context)
        val work = WorkManager.getInstance(context)
        val mode = prefs.syncScheduleMode
        // Local-only storage also cancels the sweep, since there is no Drive folder to fill.
        if (mode == SyncScheduleMode.IMMEDIATE || prefs.storageTarget == StorageTarget.LOCAL) {
            work.cancelUniqueWork(WORK_NAME)
            return
        }
        val periodDays = if (mode == SyncScheduleMode.WEEKLY) 7L else 1L
        // Only the weekly schedule passes a weekday. The daily schedule passes null and repeats
        // every day.
        val delay = delayUntilNext(now, prefs.syncTimeHour, prefs.syncTimeMinute, prefs.syncDayOfWeek.takeIf { mode == SyncScheduleMode.WEEKLY })
        val request = PeriodicWorkRequestBuilder<DriveSweepWorker>(periodDays, TimeUnit.DAYS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        AppLogger.i(TAG, "Drive sweep scheduled ($mode), first in ${delay / 60_000} min")
    }

    /**
     * Milliseconds from [now] to the next [hour]:[minute] (on [dayOfWeek], a [Calendar] day,
     * when given). A time that is now or past moves to the next day or week.
     */
    internal fun delayUntilNext(now: Long, hour: Int, minute: Int, dayOfWeek: Int?): Long {
        // The Calendar uses the device's default time zone, so the target is the wall-clock time
        // there.
        val next = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (dayOfWeek != null) {
                set(Calendar.DAY_OF_WEEK, dayOfWeek)
                // Setting the weekday can move the date back within the current week, as the
                // default locale's Calendar counts weeks. A result that is at or before now is
                // pushed one week later.
                if (timeInMillis <= now) add(Calendar.WEEK_OF_YEAR, 1)
            } else if (timeInMillis <= now) {
                // For example, at 14:30 with a target of 09:00, the result is 09:00 tomorrow, a
                // delay of 66,600,000 ms.
                add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return next.timeInMillis - now
    }

    /**
     * Copies every catalogued recording that has a local copy but no Drive copy yet, newest
     * first, to the Drive folder.
     */
    class DriveSweepWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val ctx = applicationContext
            val prefs = AppPreferences(ctx)
            // A missing Drive folder or a skipped run reports success, so WorkManager does not
            // retry.
            val folder = prefs.driveFolderUri ?: return Result.success()
            if (prefs.storageTarget == StorageTarget.LOCAL ||
                FolderOverlap.overlaps(prefs.recordingFolderUri, folder)
            ) {
                return Result.success()
            }
            // CloudCopyPolicy keeps imported recordings out of the sweep. The filter ensures that
            // localUri is non-null for the mapping below.
            val pending = RecordingCatalog.all(ctx)
                .filter { it.localUri != null && it.driveUri == null && CloudCopyPolicy.mayGoToCloud(it.displayName) }
                .map { DriveSweepOrder.Pending(it.displayName, it.lastModified, it.localUri!!) }
            var failed = 0
            for (p in DriveSweepOrder.newestFirst(pending)) {
                // Each copy is caught on its own, so one failure does not stop the rest. A failed
                // copy is not marked in the catalog, so the next sweep selects it again.
                runCatching {
                    RecordingCopyWorker.copy(
                        ctx, Uri.parse(p.item), folder, p.name, mimeOf(p.name),
                        deleteLocalAfter = prefs.storageTarget == StorageTarget.DRIVE, isSidecar = false,
                    )
                }.onFailure {
                    failed++
                    AppLogger.w(TAG, "Sweep could not copy one recording: ${it.message}")
                }
            }
            // The run reports success even when some copies failed.
            AppLogger.i(TAG, "Drive sweep: ${pending.size - failed} of ${pending.size} copied")
            return Result.success()
        }

        /**
         * Any other extension is treated as MP4 audio. For example, "call.M4A" lowercases to "m4a"
         * and gets audio/mp4.
         */
        private fun mimeOf(name: String): String = when (name.substringAfterLast('.').lowercase()) {
            "ogg", "opus", "oga" -> "audio/ogg"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            else -> "audio/mp4"
        }
    }
}
