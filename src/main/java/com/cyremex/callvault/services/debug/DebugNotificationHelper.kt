/*
 * Keeps a low-priority, ongoing status notification in line with the logging preference: sync
 * reads AppPreferences and either shows or cancels it. show creates the channel, builds a
 * notification whose tap opens MainActivity on the Debug destination, and posts it under one fixed
 * id. Because of that id, repeated shows replace the notification rather than stacking, and cancel
 * removes it.
 */
package com.cyremex.callvault.services.debug

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.cyremex.callvault.MainActivity
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.ui.navigation.NotificationDestination

/**
 * Shows/cancels the persistent "debug logging enabled" status notification.
 *
 * Not a foreground service: the notification is posted directly through
 * NotificationManagerCompat.
 */
object DebugNotificationHelper {

    private const val CHANNEL_ID = "debug_logging_channel"
    /**
     * Shared by show and cancel; posting again with this id replaces the notification already
     * shown.
     */
    private const val NOTIFICATION_ID = 4242

    /**
     * Safe to call after any preference change: show replaces by id, and cancelling an id that is
     * not showing does nothing.
     */
    fun sync(context: Context) {
        val prefs = AppPreferences(context)
        if (prefs.isLoggingEnabled) {
            show(context)
        } else {
            cancel(context)
        }
    }

    fun show(context: Context) {
        // Runs on every show because creating a channel that already exists does not fail.
        createChannel(context)
        // A request code taken from the destination keeps this PendingIntent apart from others
        // aimed at MainActivity, and FLAG_UPDATE_CURRENT refreshes its extra.
        val requestCode = NotificationDestination.Debug.requestCode
        // Tapping the notification routes straight to the Debug screen, reusing an
        // existing MainActivity instead of starting a new one.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.cyremex.callvault.extra.DESTINATION", NotificationDestination.Debug.key)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Ongoing and not auto-cancelled, so the notification cannot be swiped away and stays
        // after a tap; VISIBILITY_SECRET hides it on a secure lock screen, and onlyAlertOnce keeps
        // reposts quiet.
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.debug_notification_title))
            .setContentText(context.getString(R.string.debug_notification_text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.debug_notification_text)))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // Nothing is posted without the notification permission.
        if (!PermissionChecks.hasNotificationPermission(context)) return

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Low importance with no badge, vibration or sound; if the manager lookup returns null, no
     * channel is created.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.debug_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        val mgr = context.getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(channel)
    }
}
