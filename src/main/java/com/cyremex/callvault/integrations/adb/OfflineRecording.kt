package com.cyremex.callvault.integrations.adb

import android.content.Context
import android.os.SystemClock
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.utils.AppLogger

/**
 * Recording without Wi-Fi: a plain adb listener on a loopback port, opened through wireless
 * debugging (`tcpip:<port>`) and kept by USB debugging once Wi-Fi is gone. Only apps on the
 * phone reach it. It closes when the phone restarts.
 */
object OfflineRecording {
    private const val TAG = "CV:OfflineRecording"

    /** The loopback port armed by default. */
    private const val DEFAULT_PORT = 5555

    /** Setting (a system property) that moves the armed port, e.g. to a test machine's free port. */
    const val PORT_PROPERTY = "callvault.adb.loopback_port"

    private const val LISTENER_BUDGET_MS = 8_000L
    private const val LISTENER_GRACE_MS = 3_000L
    private const val LISTENER_POLL_MS = 250L

    /** The loopback port this app arms. */
    fun port(): Int = LoopbackPorts.parse(System.getProperty(PORT_PROPERTY)) ?: DEFAULT_PORT

    /** Arms the loopback port (blocking) and says how it went; ARMED also turns the setting on. */
    fun enable(context: Context): LoopbackArm {
        val app = context.applicationContext
        val port = port()
        val arm = arm(app, port)
        AppLogger.i(TAG, "Arming loopback :$port: $arm")
        if (arm == LoopbackArm.ARMED) {
            AppPreferences(app).isOfflineRecordingEnabled = true
            TransportTimeline.event(app, "offline recording armed on :$port")
        }
        return arm
    }

    /** Turns the setting off and closes the loopback port if it is ours (adbd back to USB only). */
    fun disable(context: Context) {
        val app = context.applicationContext
        val port = port()
        val ours = LoopbackPorts.isOurs(port, AdbShell.adbdTcpPort())
        AppPreferences(app).isOfflineRecordingEnabled = false
        if (!ours) {
            AppLogger.i(TAG, "Offline recording off; loopback :$port was not armed")
            return
        }
        val reply = AdbShell.service(app, "usb:", "turning offline recording off", restartsAdbd = true)
        AppLogger.i(TAG, "Offline recording off; loopback :$port ${if (reply != null) "closed" else "could not be closed"}")
        TransportTimeline.event(app, "offline recording disarmed")
    }

    private fun arm(app: Context, port: Int): LoopbackArm {
        if (LoopbackPorts.isOurs(port, AdbShell.adbdTcpPort()) && listening(port)) return LoopbackArm.ARMED
        // Without USB debugging adbd would stop with Wi-Fi, and the port with it.
        if (!AdbShell.usbDebuggingState(app).isOn) return LoopbackArm.NEEDS_USB_DEBUGGING
        if (AdbShell.adbdState() == AdbdState.STOPPED) return LoopbackArm.NO_ADB_SERVICE
        val reply = AdbShell.asUserRequest {
            AdbShell.service(app, "tcpip:$port", "arming offline recording", restartsAdbd = true)
        }
        if (reply == null) return whyNoConnection(app)
        val up = LoopbackArmWait.awaitListener(
            budgetMs = LISTENER_BUDGET_MS,
            graceMs = LISTENER_GRACE_MS,
            intervalMs = LISTENER_POLL_MS,
            now = SystemClock::elapsedRealtime,
            sleep = Thread::sleep,
            isArmed = { LoopbackPorts.isOurs(port, AdbShell.adbdTcpPort()) },
            connect = { listening(port) },
        )
        return if (up) LoopbackArm.ARMED else LoopbackArm.PORT_DID_NOT_COME_UP
    }

    private fun whyNoConnection(app: Context): LoopbackArm = when {
        PairingLoss.isLost(app) -> LoopbackArm.WIRELESS_DEBUGGING_REFUSED
        AdbShell.isWirelessDebuggingEnabled(app) -> LoopbackArm.NO_ADB_SERVICE
        WifiState.of(app) == WifiState.NOT_CONNECTED -> LoopbackArm.NO_WIFI
        else -> LoopbackArm.NEEDS_WIRELESS_DEBUGGING
    }

    private fun listening(port: Int): Boolean =
        AdbWireProbe.probe(AdbShell.LOOPBACK, port, 200, 400) == PortProbe.ADB_PLAIN
}
