package com.cyremex.callvault.services.recording.aftercall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.cyremex.callvault.MainActivity
import com.cyremex.callvault.R
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger

/**
 * Posts and clears the after-call notifications.
 *
 * There is exactly one question notification per recording, identified by the
 * recording's notification id, so it can be found and cancelled again without
 * this class holding any state of its own.
 *
 * The question uses the dedicated [CHANNEL_ID] channel.
 *
 * A question notification is never set to auto-cancel. It clears only when the
 * user makes the decision or dismisses it.
 */
object AfterCallNotifier {
    private const val TAG = "CV:AfterCall"

    /** Channel id. Must not change once it has shipped; channel settings are keyed by it. */
    const val CHANNEL_ID = "after_call_question"

    /** Prefix of the per-recording notification group. */
    private const val GROUP_PREFIX = "cv_after_call_"

    /** How long the "deleted" notice stays in the shade. */
    private const val DELETED_NOTICE_TIMEOUT_MS = 15_000L

    /** Whether the question can be shown to the person at all. See [AfterCallPolicy]. */
    fun canAsk(context: Context): Boolean {
        // The channel is created first so its importance can be read below. Any failure means the
        // question is not asked.
        return try {
            ensureChannel(context)
            // Null when the manager or the channel is unavailable; the policy receives it as is.
            val importance = context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(CHANNEL_ID)?.importance
            AfterCallPolicy.canShowQuestion(
                PermissionChecks.hasNotificationPermission(context),
                NotificationManagerCompat.from(context).areNotificationsEnabled(),
                importance,
            )
        } catch (t: Throwable) {
            false
        }
    }

    /** Post the keep/delete question for [held]. */
    fun postQuestion(context: Context, held: AfterCallDecisions.Held) {
        val duration = AfterCallText.durationOf(context, held)
        val contact = AfterCallText.notificationTitle(context, held.displayName, duration)
        // Keep, delete and dismiss all carry the display name and notification id, so the receiver
        // can tell which recording they concern.
        val builder = base(context, held)
            .setContentTitle(contact)
            .setContentText(context.getString(R.string.after_call_question_text))
            .addAction(0, context.getString(R.string.after_call_keep),
                receiverIntent(context, "com.cyremex.callvault.action.AFTER_CALL_KEEP", held))
            .addAction(0, context.getString(R.string.after_call_delete),
                receiverIntent(context, "com.cyremex.callvault.action.AFTER_CALL_DELETE", held))
            .setDeleteIntent(receiverIntent(context, "com.cyremex.callvault.action.AFTER_CALL_DISMISSED", held))
        // Posted under the recording's own id, so it replaces any earlier notification for the
        // same recording.
        notify(context, held.notificationId, builder)
    }

    /**
     * Replace the question with a notice that the recording is gone, with an undo.
     */
    fun postDeleted(context: Context, held: AfterCallDecisions.Held) {
        // Uses the question's id, so this notice replaces the question instead of adding a second
        // notification.
        val builder = base(context, held)
            .setContentTitle(context.getString(R.string.after_call_deleted_title))
            .setContentText(context.getString(R.string.after_call_deleted_text))
            .setTimeoutAfter(DELETED_NOTICE_TIMEOUT_MS)
            .addAction(0, context.getString(R.string.after_call_undo),
                receiverIntent(context, "com.cyremex.callvault.action.AFTER_CALL_UNDO", held))
        notify(context, held.notificationId, builder)
    }

    /** Clear one notification. */
    fun cancel(context: Context, notificationId: Int) {
        try {
            NotificationManagerCompat.from(context).cancel(notificationId)
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Could not clear the after-call notification: ${t.message}")
        }
    }

    // -- builder ------------------------------------------------------------

    private fun base(context: Context, held: AfterCallDecisions.Held): NotificationCompat.Builder {
        // Creating a channel that already exists keeps the settings the person changed, so this
        // can run before every post.
        ensureChannel(context)
        // The lock screen shows a generic title only: the caller's name and number
        // must never be readable above a locked screen.
        val redacted = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(context.getString(R.string.after_call_title_plain))
            .build()

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentIntent(openApp(context, held))
            // The person's choice, not ours to make for them. Clearing only happens
            // when a decision is made or the notification is dismissed.
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(redacted)
            .setGroup(groupOf(held))
    }

    /**
     * One group per recording, so notifications about different recordings are not bundled
     * together.
     */
    private fun groupOf(held: AfterCallDecisions.Held): String = GROUP_PREFIX + held.notificationId

    private fun notify(context: Context, notificationId: Int, builder: NotificationCompat.Builder) {
        // Android 13 and later require POST_NOTIFICATIONS. Without it the question
        // cannot be shown at all.
        if (!PermissionChecks.hasNotificationPermission(context)) {
            AppLogger.i(TAG, "No notification permission; the after-call question was not shown")
            return
        }
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Could not post the after-call notification: ${t.message}")
        }
    }

    private fun receiverIntent(context: Context, action: String, held: AfterCallDecisions.Held): PendingIntent =
        AfterCallDecisionReceiver.pendingIntent(
            context, action, held.displayName, held.notificationId,
        )

    private fun openApp(context: Context, held: AfterCallDecisions.Held): PendingIntent {
        // The request code and the data URI both differ per recording. FLAG_UPDATE_CURRENT
        // therefore updates only this recording's PendingIntent.
        val requestCode = held.notificationId
        val intent = Intent(context, MainActivity::class.java).apply {
            setPackage(context.packageName)
            // The recording is identified through the data URI.
            data = AfterCallDecisionReceiver.dataUriFor(held.displayName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.after_call_channel),
            // IMPORTANCE_HIGH produces the brief heads-up banner an action
            // question needs.
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            // High importance gives the banner, but sound and vibration are turned off, so the
            // question appears silently.
            setShowBadge(true)
            enableVibration(false)
            setSound(null, null)
        }
        try {
            // A failure here is only logged; posting still goes ahead.
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Could not create the after-call channel: ${t.message}")
        }
    }
}
