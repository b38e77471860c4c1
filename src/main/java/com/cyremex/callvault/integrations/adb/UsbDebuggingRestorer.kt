package com.cyremex.callvault.integrations.adb

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cyremex.callvault.R
import com.cyremex.callvault.system.permissions.PermissionChecks
import com.cyremex.callvault.utils.AppLogger

/**
 * Turns USB debugging back on (`adb_enabled=1`) with the WRITE_SECURE_SETTINGS grant, and waits
 * for adbd to come up. Each restore is counted in [UsbDebuggingEvents] for
 * [UsbDebuggingRestorePolicy]'s budget.
 */
object UsbDebuggingRestorer {
    private const val TAG = "CV:UsbRestore"
    private const val CHANNEL_ID = "recorder_health"
    private const val NOTIFICATION_ID = 0x5542
    private const val ADBD_WAIT_MS = 5_000L
    private const val ADBD_POLL_MS = 200L

    /**
     * Turns USB debugging on for [reason]; true once adbd runs. It is called on the user's tap,
     * so the policy's ASK (the phone is in use, or the budget is spent) is already answered;
     * without a grant (NONE) nothing is written. [notifyOnFailure] posts a notice when it fails.
     */
    fun turnOn(context: Context, reason: String, notifyOnFailure: Boolean): Boolean {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val decision = UsbDebuggingRestorePolicy.decide(
            needsAdb = true,
            hasGrant = AdbShell.hasWriteSecureSettings(app),
            screenOn = runCatching { app.getSystemService(PowerManager::class.java)!!.isInteractive }.getOrDefault(true),
            locked = runCatching { app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked }.getOrDefault(false),
            recentRestores = UsbDebuggingEvents.recentRestores(app),
            now = now,
        )
        val written = decision != UsbRestore.NONE && runCatching {
            Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        }.getOrDefault(false)
        if (written) {
            UsbDebuggingEvents.addRestore(app, now)
            // The shell would now read on; a kept "off" reading would outlast the write.
            UsbDebuggingShellRead.record("1")
        }
        val running = written && awaitAdbd()
        TransportTimeline.event(
            app,
            "USB debugging on ($reason): ${if (!written) "not written ($decision)" else if (running) "adbd running" else "adbd did not start"}",
        )
        if (!running) {
            AppLogger.w(TAG, "Could not turn USB debugging on ($reason): ${if (written) "adbd did not start" else "no grant"}")
            if (notifyOnFailure) notifyFailure(app)
        }
        return running
    }

    private fun awaitAdbd(): Boolean {
        val deadline = SystemClock.elapsedRealtime() + ADBD_WAIT_MS
        while (true) {
            if (AdbShell.adbdState() == AdbdState.RUNNING) return true
            if (SystemClock.elapsedRealtime() >= deadline) return false
            try {
                Thread.sleep(ADBD_POLL_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
    }

    private fun notifyFailure(context: Context) {
        if (!PermissionChecks.hasNotificationPermission(context)) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_health_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.notif_readiness_down_title))
            .setContentText(context.getString(R.string.settings_usb_debugging_failed))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
