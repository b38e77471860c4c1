/*
 * Runs as a foreground service under the readiness notification. While recording is active and
 * KeepAlivePolicy allows it, it runs one daemon watchdog thread that calls tick every
 * AppPausePolicy.TICK_MS. Each tick tries to connect to the recorder. If that fails and the rewarm
 * gate admits it, the tick runs one recovery step chosen by DaemonRecoveryPolicy and leaves the
 * gate in a finally block. When the recorder is ready, the tick syncs app-call capture, and it
 * reposts the notification only when its text or USB offer changed. The policy and gate live in
 * the companion, so their state outlasts any one service instance.
 */
package com.cyremex.callvault.services.recording

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.AdbdChurnNotice
import com.cyremex.callvault.integrations.adb.RepeatedWarning
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.utils.AppLogger

/**
 * Keeps the process and its readiness notice alive while recording is on ([KeepAlivePolicy]),
 * and watches the recorder: every tick it checks that the recorder answers and, when it does not,
 * recovers it ([DaemonRecoveryPolicy], [RewarmGate]). It also hosts the controls of the app-call
 * recording notification: pause, resume, flag and stop go to [VoipRecordingCoordinator].
 */
class DaemonKeepAliveService : Service() {
    /**
     * Started only while no live thread exists, so repeated start commands never add a second
     * watchdog; onDestroy interrupts it.
     */
    private var watchdog: Thread? = null
    /**
     * The notice and USB offer last posted; tick compares against them so an unchanged
     * notification is not reposted each tick.
     */
    private var lastNotice: ReadinessNotice? = null
    private var lastOffer = false

    /** adbd restarted by the recovery is told at most once in ten minutes. */
    private val adbdChurn = RepeatedWarning(600_000L)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must enter the foreground promptly, so a
        // starting notice is posted before any check runs.
        postNotice(ReadinessNotice.STARTING, offerUsb = false)
        AppPauseWatch.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart by the system after START_STICKY delivers a null intent, which matches no
        // action here and goes straight to the policy check.
        when (intent?.action) {
            ACTION_VOIP_PAUSE -> VoipRecordingCoordinator.pause(this)
            ACTION_VOIP_RESUME -> VoipRecordingCoordinator.resume(this)
            ACTION_VOIP_FLAG_MOMENT -> VoipRecordingCoordinator.flagMoment(this)
            ACTION_VOIP_STOP -> VoipRecordingCoordinator.stopByUser(this)
        }
        val prefs = AppPreferences(this)
        // Returning START_NOT_STICKY here keeps the system from recreating the service once it
        // stops itself.
        if (prefs.recordingState != RecordingState.ACTIVE ||
            !KeepAlivePolicy.shouldRun(prefs.privilegedMode, prefs.isVoipRecordingEnabled)
        ) {
            // The notification actions still reach the coordinator above; nothing else runs.
            if (!VoipRecordingCoordinator.recording) stopSelf(startId)
            return START_NOT_STICKY
        }
        startWatchdog()
        // START_STICKY lets the system recreate the service after the process dies, and the new
        // start runs startWatchdog again.
        return START_STICKY
    }

    override fun onDestroy() {
        watchdog?.interrupt()
        watchdog = null
        AppPauseWatch.stop()
        super.onDestroy()
    }

    private fun startWatchdog() {
        if (watchdog?.isAlive == true) return
        val app = applicationContext
        watchdog = Thread({
            while (!Thread.currentThread().isInterrupted) {
                runCatching { tick(app) }.onFailure { AppLogger.w(TAG, "Watchdog tick failed: ${it.message}") }
                try {
                    // An interrupt during the sleep ends the loop here; one that arrives during a
                    // tick is caught by the loop condition.
                    Thread.sleep(AppPausePolicy.TICK_MS)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "cv-keepalive-watchdog").apply {
            isDaemon = true
            start()
        }
    }

    private fun tick(app: Context) {
        var ready = RecorderConnection.connect(app)
        // A plain successful connect resets the policy the same way a successful recovery does.
        if (ready) recovery.onAttemptSucceeded()
        // With force false the gate may refuse, for example while throttled; the tick then
        // continues with ready false and the notice reflects that.
        if (!ready && rewarm.tryEnter(SystemClock.elapsedRealtime(), force = false)) {
            try {
                ready = recover(app)
            } finally {
                rewarm.leave()
            }
        }
        // App-call capture is synced only once the recorder answers, and only while the
        // coordinator is not already armed.
        if (ready && AppPreferences(app).isVoipRecordingEnabled && !VoipRecordingCoordinator.isArmed) {
            VoipCaptureController.sync(app)
        }
        val notice = ReadinessNoticeText.current(app, ready)
        // A failing USB check counts as no offer, so it cannot abort the rest of the tick.
        val offer = runCatching { UsbDebuggingActionReceiver.offers(app, notice) }.getOrDefault(false)
        if (notice != lastNotice || offer != lastOffer) postNotice(notice, offer)
    }

    /** One recovery attempt, as the policy says; true when the recorder answers afterwards. */
    private fun recover(app: Context): Boolean {
        val mode = AppPreferences(app).privilegedMode
        // Only modes allowed to use adb get the policy's choice of step. Other modes always use
        // CONNECT, yet their outcome still goes to onAttemptSucceeded or onAttemptFailed.
        val step = if (KeepAlivePolicy.mayUseAdb(mode)) {
            recovery.nextStep(
                wirelessDebuggingEnabled = AdbShell.isWirelessDebuggingEnabled(app),
                usbDebuggingEnabled = AdbShell.isUsbDebuggingEnabled(app),
                loopbackArmed = AdbShell.isLoopbackArmed(app),
            )
        } else {
            RecoveryStep.CONNECT
        }
        AppLogger.i(TAG, "Recorder not answering; recovery step $step")
        val ok = when (step) {
            // Turning wireless debugging back on restarts adbd, which stops a running Shizuku server.
            RecoveryStep.RESTORE_WIRELESS_DEBUGGING -> AdbdChurnNotice.around(app, "restoring wireless debugging") {
                adbdChurn.next(SystemClock.elapsedRealtime())?.let {
                    AppLogger.w(TAG, "Restoring wireless debugging restarts adbd ($it more times since this was last told)")
                }
                AdbShell.asAdbUser(app, "restoring wireless debugging") {
                    AdbShell.ensureConnected(app) && RecorderBackend.ensureRunning(app)
                }
            }
            RecoveryStep.REBUILD_CONNECTION -> {
                // The adb link is dropped only in modes allowed to use it; the recorder is
                // restarted either way.
                if (KeepAlivePolicy.mayUseAdb(mode)) AdbShell.disconnect()
                RecorderBackend.ensureRunning(app)
            }
            RecoveryStep.CONNECT -> RecorderBackend.ensureRunning(app)
        }
        if (ok) recovery.onAttemptSucceeded() else recovery.onAttemptFailed()
        return ok
    }

    private fun postNotice(notice: ReadinessNotice, offerUsb: Boolean) {
        lastNotice = notice
        lastOffer = offerUsb
        val notification = RecordingNotificationHelper(this).readiness(notice, offerUsb)
        // From Android Q the foreground type must be given, connected-device here; earlier
        // versions take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                RecordingNotificationHelper.ID_READINESS,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            startForeground(RecordingNotificationHelper.ID_READINESS, notification)
        }
    }

    companion object {
        private const val TAG = "CV:KeepAlive"

        const val ACTION_VOIP_PAUSE = "com.cyremex.callvault.VOIP_PAUSE"
        const val ACTION_VOIP_RESUME = "com.cyremex.callvault.VOIP_RESUME"
        const val ACTION_VOIP_FLAG_MOMENT = "com.cyremex.callvault.VOIP_FLAG_MOMENT"
        const val ACTION_VOIP_STOP = "com.cyremex.callvault.VOIP_STOP"

        /**
         * Kept in the companion so isRecoveryStuck reads the same history the watchdog builds,
         * across service instances.
         */
        private val recovery = DaemonRecoveryPolicy()

        /** A re-warm is tried at most once a minute, and one stuck for two minutes is given up. */
        private val rewarm = RewarmGate(stuckAfterMs = 120_000L, throttleMs = 60_000L)

        /**
         * Starting in the foreground obliges onCreate to post a notification, which postNotice
         * does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DaemonKeepAliveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DaemonKeepAliveService::class.java))
        }

        /** Whether recovering the recorder keeps failing. */
        fun isRecoveryStuck(): Boolean = recovery.isStuck()
    }
}
