package com.cyremex.callvault.services.recording

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.UsbDebuggingRestorer
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.utils.AppLogger

/**
 * Turns USB debugging back on when the user taps the action offered by
 * [Companion.offers], then brings the recorder and the keep-alive back up.
 *
 * The work runs on its own thread; the broadcast is kept alive with
 * goAsync() until the restorer returns.
 */
class UsbDebuggingActionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Any other action is ignored, so only the intent built by pendingIntent starts the work.
        if (intent.action != ACTION) return
        val app = context.applicationContext
        // goAsync keeps the broadcast open past onReceive; the finally finishes it exactly once,
        // even when turnOn throws, though then nothing after it runs.
        val pending = goAsync()
        Thread({
            val started =
                try {
                    UsbDebuggingRestorer.turnOn(app, reason = "user tap", notifyOnFailure = true)
                } finally {
                    // The broadcast ends once the restorer returns; the recorder start below runs
                    // after that, outside the broadcast.
                    pending.finish()
                }
            AppLogger.i(TAG, "User asked to turn USB debugging back on: adbd ${if (started) "running" else "not running"}")
            // Bring the recorder and the keep-alive back up.
            runCatching { RecorderBackend.ensureRunning(app) }.onFailure {
                AppLogger.w(TAG, "Could not start the recorder after turning USB debugging on: ${it.message}")
            }
            // A failure to start the keep-alive is dropped without a log.
            runCatching { DaemonKeepAliveService.start(app) }
        }, "cv-usb-action").apply {
            isDaemon = true
            name = "cv-usb-action"
            start()
        }
    }

    companion object {
        private const val ACTION = "com.cyremex.callvault.action.TURN_USB_DEBUGGING_ON"

        /** Offered for the NEEDS_WIFI, READY_OFFLINE_PAUSED and STUCK notices,
         *  when USB debugging is off and the app can write secure settings. */
        fun offers(
            context: Context,
            notice: ReadinessNotice,
        ): Boolean =
            (notice == ReadinessNotice.NEEDS_WIFI || notice == ReadinessNotice.READY_OFFLINE_PAUSED ||
                notice == ReadinessNotice.STUCK) &&
                AdbShell.usbDebuggingState(context).isOff &&
                AdbShell.hasWriteSecureSettings(context)

        fun pendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, UsbDebuggingActionReceiver::class.java).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        private const val TAG = "CV:UsbAction"
    }
}
