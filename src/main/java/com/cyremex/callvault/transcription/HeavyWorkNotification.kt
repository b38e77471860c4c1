/*
 * Builds the ForegroundInfo that long-running WorkManager workers use to run as foreground work.
 * It registers a low-importance channel without a badge, then builds a silent, ongoing progress
 * notification titled from the given string resource. On API 34 and later it adds the data-sync
 * service type. Every worker gets the same notification ID.
 */
package com.cyremex.callvault.transcription

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import com.cyremex.callvault.R

/**
 * The quiet ongoing notification that long workers (transcription, model download, import and
 * backup, summaries) run under as foreground work.
 */
object HeavyWorkNotification {

    private const val CHANNEL_ID = "heavy_work"
    private const val NOTIFICATION_ID = 4300

    /** Foreground info for a worker, titled with [textRes]; dataSync on Android 14 and later. */
    fun forWork(context: Context, @StringRes textRes: Int): ForegroundInfo {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.heavy_work_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        // Creating a channel that already exists changes nothing, so this runs on every call. A
        // null manager skips creating it.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(textRes))
            .setContentText(context.getString(R.string.heavy_work_notification_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
        // Android 14 and later require a foreground service type, while older versions take only
        // the ID and the notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }
}
