package com.cyremex.callvault.system.updates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.cyremex.callvault.BuildConfig
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Update checks against the release feed.
 *
 * The feed's address is a setting ([AppPreferences.updateFeedUrl]); with none set no check is
 * made. The feed answers a GET with the latest release as JSON, whose `tag_name` is the
 * version ("v2.6.0" or "2.6.0"). A release newer than the running app becomes
 * [AppPreferences.availableUpdateTag], which the Home update banner and pop-up read, and one
 * "update available" notification per tag.
 */
object UpdateManager {

    private const val TAG = "CV:UpdateManager"
    private const val CHANNEL_ID = "updates"
    private const val NOTIFICATION_ID = 4343
    private const val CHECK_WORK = "update_check"
    private const val TIMEOUT_MS = 15_000

    /** A release on the feed that is newer than the running app. */
    data class Info(val tag: String)

    /**
     * Asks WorkManager for one background check when the app opens; a check already queued is
     * kept. [UpdateCheckWorker] itself does nothing while checks are turned off.
     */
    fun scheduleCheck(context: Context) {
        val request = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(CHECK_WORK, ExistingWorkPolicy.KEEP, request)
    }

    /**
     * The feed's latest release when it is newer than this app, else null. Blocking network
     * work: call it off the main thread. A missing feed address, a failed request or an
     * unreadable answer also give null.
     */
    fun checkForUpdate(context: Context): Info? {
        val feed = AppPreferences(context).updateFeedUrl.trim()
        if (feed.isEmpty()) {
            AppLogger.i(TAG, "No release feed is set; nothing to check")
            return null
        }
        return runCatching {
            val connection = URL(feed).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Accept", "application/json")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    AppLogger.w(TAG, "The release feed answered ${connection.responseCode}")
                    return@runCatching null
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val tag = JSONObject(body).optString("tag_name").trim()
                AppLogger.i(TAG, "Latest release '$tag', this app ${BuildConfig.VERSION_NAME}")
                tag.takeIf { it.isNotEmpty() && isNewer(it, BuildConfig.VERSION_NAME) }?.let { Info(it) }
            } finally {
                connection.disconnect()
            }
        }.onFailure {
            AppLogger.w(TAG, "Update check failed: ${it.javaClass.simpleName}: ${it.message}")
        }.getOrNull()
    }

    /**
     * Records [tag] as the available update (the Home banner shows it) and posts the "update
     * available" notification, once per tag: a tag already recorded posts nothing.
     */
    fun notifyAvailableOnce(context: Context, prefs: AppPreferences, tag: String) {
        if (prefs.availableUpdateTag == tag) return
        prefs.availableUpdateTag = tag
        if (!PermissionChecks.hasNotificationPermission(context)) return
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.update_notif_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // Tapping opens the app, whose Home shows the update banner.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, NOTIFICATION_ID, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.update_notif_available_title))
            .setContentText(context.getString(R.string.update_notif_available_text))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
        AppLogger.i(TAG, "Update $tag announced")
    }

    /**
     * After the app was replaced: a recorded update that is not newer than the version now
     * running is installed, so the banner's tag is cleared.
     */
    fun onAppUpdated(prefs: AppPreferences) {
        val tag = prefs.availableUpdateTag ?: return
        if (!isNewer(tag, BuildConfig.VERSION_NAME)) prefs.availableUpdateTag = null
    }

    /**
     * Whether release [tag] is a later version than [current], comparing the numbers in order:
     * "v2.10.0" is newer than "2.9.3", and "2.5" equals "2.5.0".
     */
    private fun isNewer(tag: String, current: String): Boolean {
        val a = numbers(tag)
        val b = numbers(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** "v2.6.1-beta" gives [2, 6, 1]: the dotted numbers before any suffix. */
    private fun numbers(version: String): List<Int> =
        version.trim().removePrefix("v").removePrefix("V")
            .substringBefore('-').substringBefore('+')
            .split('.')
            .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
}
