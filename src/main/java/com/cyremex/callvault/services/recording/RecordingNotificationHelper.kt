/*
 * Builds the recording notices and posts them on two channels: a low-importance one for ongoing
 * notices (readiness, and recording or standby) and a default one for one-off results (ended,
 * error). Every builder calls ensureChannels first, so a notice never refers to a channel that
 * does not exist yet. The ongoing notices are returned to the caller, which passes them to
 * startForeground, while the one-off ones go out through notify, which checks the notification
 * permission first. Each instance only wraps a Context and is created where it is needed.
 */
package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.utils.AppLogger

/**
 * The recording notifications: their channels, the keep-alive's readiness notice, the
 * foreground notice of a call being recorded, and "recording ended"; and the recording's toasts.
 */
class RecordingNotificationHelper(private val context: Context) {

    /**
     * Creating a channel that already exists only updates its name, so calling this before every
     * notice is harmless. Failures are logged, not thrown.
     */
    fun ensureChannels() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_SERVICE,
                    context.getString(R.string.notif_readiness_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { setShowBadge(false) },
            )
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_INFO,
                    context.getString(R.string.notif_info_channel),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }.onFailure { AppLogger.w(TAG, "Could not create the recording channels: ${it.message}") }
    }

    /** The keep-alive's notice for [notice], with the "turn USB debugging on" action when offered. */
    fun readiness(notice: ReadinessNotice, offerUsbDebugging: Boolean): Notification {
        // Ongoing, silent and alert-once, so replacing it with the next readiness notice makes no
        // sound and no buzz.
        ensureChannels()
        val builder = NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(context.getString(ReadinessNoticeText.title(notice)))
            .setContentText(context.getString(ReadinessNoticeText.text(notice)))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openApp())
        // The action opens UsbDebuggingActionReceiver's pending intent; it uses the mic icon like
        // the notice.
        if (offerUsbDebugging) {
            builder.addAction(
                R.drawable.ic_mic,
                context.getString(R.string.notif_action_turn_usb_on),
                UsbDebuggingActionReceiver.pendingIntent(context),
            )
        }
        return builder.build()
    }

    /** The foreground notice while a call is being recorded, or waited for in standby. */
    fun recording(standby: Boolean, paused: Boolean = false): Notification {
        ensureChannels()
        // Same channel and behaviour as the readiness notice; only the title and text change with
        // the state.
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(
                context.getString(
                    if (standby) R.string.recording_standby_notification_title else R.string.recording_notification_title,
                ),
            )
            .setContentText(
                context.getString(
                    when {
                        // Standby wins over paused, so a standby notice never shows the paused
                        // text.
                        standby -> R.string.recording_notification_waiting
                        paused -> R.string.recording_toast_paused
                        else -> R.string.recording_started
                    },
                ),
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openApp())
            .build()
    }

    /**
     * The recording's short message [messageRes] and the buzz that goes with it, as "Show short
     * messages" and "Vibrate" allow. The toast is posted to the main thread, which callers may not be on.
     */
    fun announce(messageRes: Int) {
        // Each setting works on its own: toast, buzz, both or neither.
        val prefs = AppPreferences(context)
        if (prefs.isShowToastsEnabled) {
            // Toasts need a Looper thread, and callers such as the service's IO coroutines may not
            // be on one, so the toast is posted to the main looper.
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show() }
        }
        if (prefs.isVibrationEnabled) {
            // With no Vibrator service there is no buzz; otherwise one BUZZ_MS (150 ms) pulse at
            // the default strength.
            context.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(BUZZ_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /** Tells that a recording was saved. */
    fun showRecordingEnded() {
        // announce gives the toast and the buzz. The notice clears itself after ENDED_TIMEOUT_MS
        // (10 s) or when tapped.
        announce(R.string.recording_toast_ended)
        ensureChannels()
        val notification = NotificationCompat.Builder(context, CHANNEL_INFO)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(context.getString(R.string.recording_toast_ended))
            .setAutoCancel(true)
            .setTimeoutAfter(ENDED_TIMEOUT_MS)
            .setContentIntent(openApp())
            .build()
        notify(ID_ENDED, notification)
    }

    /** Tells that a call could not be recorded, with the reason. */
    fun showError(messageRes: Int) {
        ensureChannels()
        // No timeout, so the error stays until it is tapped or swiped away.
        val notification = NotificationCompat.Builder(context, CHANNEL_INFO)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(context.getString(R.string.recording_error_title))
            .setContentText(context.getString(messageRes))
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build()
        notify(ID_ERROR, notification)
    }

    fun notify(id: Int, notification: Notification) {
        // From Android 13 (TIRAMISU), posting needs the POST_NOTIFICATIONS permission at run time;
        // without it the notice is dropped without a log.
        if (!mayNotify()) return
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Could not post a recording notification: ${t.message}")
        }
    }

    private fun mayNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun openApp(): PendingIntent? {
        // Null when the package has no launcher activity, which leaves the notice without a tap
        // action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. Request code 0 makes
        // every notice share, and update, the same PendingIntent.
        return PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object {
        private const val TAG = "CV:RecordingNotification"

        /** The channel of the ongoing recorder notices (also used by [VoipRecordingNotification]). */
        const val CHANNEL_SERVICE = "recording_channel_service"
        const val CHANNEL_INFO = "recording_channel_info"

        /**
         * Distinct ids, so each kind of notice replaces only its own kind. ID_RECORDING is also
         * the foreground id passed to startForeground.
         */
        const val ID_READINESS = 1
        const val ID_RECORDING = 2
        const val ID_ENDED = 3
        const val ID_ERROR = 4

        private const val ENDED_TIMEOUT_MS = 10_000L

        private const val BUZZ_MS = 150L
    }
}
