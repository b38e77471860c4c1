package com.cyremex.callvault.services.recording

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.cyremex.callvault.R
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger

/**
 * The ongoing notification shown while a VoIP call is being recorded.
 *
 * Its buttons send actions to [DaemonKeepAliveService]:
 * - **Pause / Resume** — pauses or resumes the VoIP recording (hidden while the recording is held for a call).
 * - **Flag** — marks a moment in the live recording; shows the number of marks so far.
 * - **Stop** — ends the recording.
 */
object VoipRecordingNotification {
    private const val TAG = "CV:VoipRecNotification"
    /**
     * Fixed id, so every show() replaces the one notification and dismiss() cancels it.
     */
    private const val NOTIFICATION_ID = 5

    /**
     * Posts (or updates) the ongoing recording notification. [appLabel] is the friendly app name; null or blank shows
     * the generic title. [paused] swaps the subtext + the Pause button for Resume; [heldForCall] shows the held text
     * and drops Pause / Resume. [marks] is shown on the Flag button when positive.
     */
    fun show(
        context: Context,
        appLabel: String?,
        marks: Int = 0,
        paused: Boolean = false,
        heldForCall: Boolean = false,
    ) {
        // A blank label is treated like null and gets the generic title.
        val title = if (appLabel.isNullOrBlank()) {
            context.getString(R.string.voip_recording_title)
        } else {
            context.getString(R.string.voip_recording_title_named, appLabel)
        }
        val text = context.getString(when {
            // heldForCall is checked before paused, so a held recording shows the held text even
            // when it is also paused.
            heldForCall -> R.string.voip_recording_held
            paused -> R.string.voip_recording_paused
            else -> R.string.voip_recording_text
        })
        // Silent and alert-once: this is re-posted on every flag/pause and must not make a sound each time.
        val builder = NotificationCompat.Builder(context, "recording_channel_service")
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // While the recording is held for a call there is nothing to pause or resume, so that button is left out.
        if (!heldForCall) {
            builder
                .addAction(
                    R.drawable.ic_mic,
                    context.getString(if (paused) R.string.general_resume else R.string.general_pause),
                    serviceIntent(context, if (paused) "com.cyremex.callvault.VOIP_RESUME" else "com.cyremex.callvault.VOIP_PAUSE"),
                )
        }
        // Flag and Stop are always added, including while paused or held.
        builder.addAction(
            R.drawable.ic_mic,
            if (marks > 0) context.getString(R.string.general_flag_count, marks)
            else context.getString(R.string.general_flag),
            serviceIntent(context, "com.cyremex.callvault.VOIP_FLAG_MOMENT"),
        )
        builder.addAction(
            R.drawable.ic_stop,
            context.getString(R.string.general_stop),
            serviceIntent(context, "com.cyremex.callvault.VOIP_STOP"),
        )
        // Without the permission nothing is posted, and the recording goes on without a
        // notification.
        if (PermissionChecks.hasNotificationPermission(context)) {
            // notify() can still throw (e.g. SecurityException if the permission changes in between); the notification
            // is cosmetic, so a failure is only logged.
            try {
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
            } catch (t: Throwable) {
                AppLogger.w(TAG, "Could not post the VoIP recording notification: ${t.message}")
            }
        }
    }

    fun dismiss(context: Context) {
        // Failures are ignored because dismissing is best-effort.
        runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
    }

    /**
     * The request code is the action's hash, so each button keeps its own PendingIntent across
     * re-posts. The intent carries only its action, so it can be immutable; Android 12 and later
     * require a mutability flag.
     */
    private fun serviceIntent(context: Context, action: String): PendingIntent = PendingIntent.getService(
        context,
        action.hashCode(),
        Intent(context, DaemonKeepAliveService::class.java).setPackage(context.packageName).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
