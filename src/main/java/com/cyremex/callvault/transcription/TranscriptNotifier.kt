package com.cyremex.callvault.transcription

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cyremex.callvault.R
import com.cyremex.callvault.data.transcripts.db.TranscriptDatabase
import com.cyremex.callvault.ui.common.BidiText
import com.cyremex.callvault.ui.common.RecordingLabel
import com.cyremex.callvault.ui.navigation.NotificationDestination
import com.cyremex.callvault.ui.navigation.OpenTranscriptRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Posts the "transcript ready" and "transcription failed" notifications. Each kind is one
 * notification that grows into a count while it stays in the shade ([TranscriptNotice.after]);
 * once the user clears it, the next one names its recording again. A tap opens the app on the
 * transcripts, or on the transcript when the notice names one.
 */
object TranscriptNotifier {

    private const val CHANNEL_ID = "transcript_notice"
    private const val READY_ID = 5105
    private const val FAILED_ID = 5106

    private val lock = Mutex()
    private var ready: TranscriptNotice.Shade? = null
    private var failed: TranscriptNotice.Shade? = null

    /** Posts or updates the notification for [outcome]; [message] names the recording. */
    suspend fun announce(context: Context, message: String, outcome: TranscriptNotice.Outcome) = lock.withLock {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return@withLock
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.transcript_notice_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val isReady = outcome == TranscriptNotice.Outcome.Stored ||
            outcome == TranscriptNotice.Outcome.StoredAndAudioDeleted
        val id = if (isReady) READY_ID else FAILED_ID
        // A notification the user cleared starts the count over.
        val showing = manager.activeNotifications.any { it.id == id }
        val audioDeleted = outcome == TranscriptNotice.Outcome.StoredAndAudioDeleted
        // Named as the library rows name it: the contact's label, else the recording's own.
        val label = labelOf(context, message)
        val shade = TranscriptNotice.after(
            (if (isReady) ready else failed)?.takeIf { showing },
            label,
            audioDeleted,
        )
        if (isReady) ready = shade else failed = shade

        val title: String
        val text: String
        if (shade.count > 1) {
            title = context.getString(if (isReady) R.string.transcript_notice_ready_many_title else R.string.transcript_notice_failed_many_title)
            text = context.getString(if (isReady) R.string.transcript_notice_ready_many_text else R.string.transcript_notice_failed_many_text, shade.count)
        } else {
            title = context.getString(if (isReady) R.string.transcript_notice_ready_title else R.string.transcript_notice_failed_title)
            text = context.getString(
                when (outcome) {
                    TranscriptNotice.Outcome.Stored -> R.string.transcript_action_open
                    TranscriptNotice.Outcome.StoredAndAudioDeleted -> R.string.transcript_notice_ready_deleted_text
                    TranscriptNotice.Outcome.Failed -> R.string.transcript_notice_failed_text
                    TranscriptNotice.Outcome.FailedPreviousKept -> R.string.transcript_notice_failed_kept_text
                },
            )
        }
        val destination = if (isReady) NotificationDestination.Transcript else NotificationDestination.TranscriptFailed
        // The app's launcher activity (MainActivity), reused if it is open.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val tap = (launcher ?: Intent().setPackage(context.packageName)).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(NotificationDestination.EXTRA, destination.key)
            // A notice of one transcript opens it; a count opens the list.
            if (isReady && shade.count == 1) putExtra(OpenTranscriptRequest.EXTRA, message)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(if (isReady) android.R.drawable.stat_notify_chat else android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(shade.displayName ?: text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(listOfNotNull(shade.displayName, text).joinToString("\n")))
            .setContentIntent(
                PendingIntent.getActivity(
                    context, destination.requestCode, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .build()
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) manager.notify(id, notification)
    }

    private suspend fun labelOf(context: Context, displayName: String): String {
        val stored = if (TranscriptDatabase.exists(context)) {
            TranscriptDatabase.get(context).labelDao().all().firstOrNull { it.displayName == displayName }?.label
        } else {
            null
        }
        return stored?.let(BidiText::isolate) ?: RecordingLabel.forName(displayName)
    }
}
