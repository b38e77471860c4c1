/*
 * Restarts a stopped Shizuku server on a background daemon thread. After a wait, it checks whether
 * Shizuku is running, whether Shizuku's starter library can be located and whether a call is in
 * progress. From that it does nothing, only notifies, or runs the starter through `AdbShell.shell`
 * and polls until Shizuku reports running. Every notice uses one channel and one notification id,
 * so each new notice replaces the last, and the NOTHING and ALREADY_BACK outcomes remove whatever
 * is shown.
 */
package com.cyremex.callvault.integrations.adb

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cyremex.callvault.R
import com.cyremex.callvault.server.ShizukuBackend
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger
import java.io.File

/**
 * Starts the Shizuku server again after an adbd restart stopped it: Shizuku's own starter,
 * run through the adb shell as Shizuku's "start via wireless debugging" does.
 */
internal object ShizukuRestarter {
    private const val TAG = "CV:ShizukuRestart"
    private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    private const val STARTER = "libshizuku.so"
    private const val CHANNEL_ID = "recorder_health"
    private const val NOTIFICATION_ID = 0x5348
    private const val COUNTDOWN_MS = 5_000L
    private const val SETTLE_MS = 1_500L
    private const val COME_BACK_MS = 8_000L

    /**
     * Heals Shizuku after [what] restarted adbd, on a thread of its own. With [countdown], the
     * user is told first and the restart follows a few seconds later.
     */
    fun healAfterAdbdRestart(context: Context, what: String, countdown: Boolean) {
        val app = context.applicationContext
        Thread({
            if (countdown) notify(app, R.string.notif_health_shizuku_stopped_title, R.string.notif_health_shizuku_stopped_text)
            // With a countdown the state is read 5 s after the notice went up; without one, 1.5 s
            // after the call.
            Thread.sleep(if (countdown) COUNTDOWN_MS else SETTLE_MS)
            val heal = decide(app)
            AppLogger.i(TAG, "After $what: $heal")
            when (heal) {
                ShizukuHeal.NOTHING, ShizukuHeal.ALREADY_BACK -> cancel(app)
                // Reposts the stopped notice under the same id, so it does not duplicate the
                // countdown notice, and leaves Shizuku stopped.
                ShizukuHeal.TELL_ONLY_RECORDING ->
                    notify(app, R.string.notif_health_shizuku_stopped_title, R.string.notif_health_shizuku_stopped_text)
                ShizukuHeal.START -> if (start(app)) {
                    notify(app, R.string.notif_health_shizuku_restarted_title, R.string.notif_health_shizuku_restarted_text)
                } else {
                    notify(app, R.string.notif_health_shizuku_restart_failed_title, R.string.notif_health_shizuku_restart_failed_text)
                }
            }
        }, "cv-shizuku-heal").apply {
            // A daemon thread does not keep the process alive while it waits.
            isDaemon = true
            start()
        }
    }

    /**
     * Back already, nothing to start (Shizuku is gone), only tell (a call is being recorded and
     * another adbd-side start would disturb it), or start it.
     */
    private fun decide(context: Context): ShizukuHeal = when {
        // The running check comes first, so a Shizuku that came back on its own is left alone even
        // during a call.
        runCatching { ShizukuBackend.isRunning() }.getOrDefault(false) -> ShizukuHeal.ALREADY_BACK
        starter(context) == null -> ShizukuHeal.NOTHING
        inCall(context) -> ShizukuHeal.TELL_ONLY_RECORDING
        else -> ShizukuHeal.START
    }

    private fun start(context: Context): Boolean {
        val starter = starter(context) ?: return false
        // Only whether a reply came back matters: null means no adb connection or a broken
        // command, and the output is ignored.
        AdbShell.shell(context, starter.absolutePath, "restarting Shizuku") ?: return false
        // Polls every 250 ms for up to 8 s, about 32 checks, and succeeds as soon as Shizuku
        // reports running.
        val deadline = System.currentTimeMillis() + COME_BACK_MS
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { ShizukuBackend.isRunning() }.getOrDefault(false)) return true
            Thread.sleep(250)
        }
        return false
    }

    private fun starter(context: Context): File? = runCatching {
        // Null only when looking up Shizuku's package info throws, for example when Shizuku is not
        // installed; the file itself is not checked here.
        val dir = context.packageManager.getApplicationInfo(SHIZUKU_PACKAGE, 0).nativeLibraryDir
        File(dir, STARTER)
    }.getOrNull()

    private fun inCall(context: Context): Boolean {
        val mode = runCatching { context.getSystemService(AudioManager::class.java)?.mode }.getOrNull()
        // MODE_IN_COMMUNICATION counts as well, so internet calls also hold back the restart; an
        // unreadable mode counts as no call.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }

    private fun notify(context: Context, titleRes: Int, textRes: Int) {
        // Without notification permission nothing is posted; creating the channel again each time
        // does not add a second channel.
        if (!PermissionChecks.hasNotificationPermission(context)) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_health_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        // setAutoCancel removes the notice when the user taps it.
        NotificationManagerCompat.from(context).notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
