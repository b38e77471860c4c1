/*
 * Builds a one-line summary of recorder, adbd, USB and wireless debugging, wifi, loopback port,
 * screen and charge-only ADB state, and appends it to UsbDebuggingEvents only when it differs from
 * the last summary. snapshot builds the text with stateOf, compares it with the shared last
 * string, and records it with the caller's reason. event records free text with no dedup.
 */
package com.cyremex.callvault.integrations.adb

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/**
 * Records a compact snapshot of the ADB / USB-debugging transport state into
 * [UsbDebuggingEvents]. Dedup against the last snapshot keeps the log to real
 * changes.
 */
object TransportTimeline {

    /**
     * Null at start, so the first snapshot always records, since stateOf never returns null.
     */
    @Volatile private var last: String? = null

    fun snapshot(context: Context, recorderAlive: Boolean, why: String) {
        val s = stateOf(context, recorderAlive)
        if (s == last) return
        last = s
        UsbDebuggingEvents.record(context, "state ($why): $s")
    }

    /**
     * Does not read or change last, so it never suppresses or resets state dedup.
     */
    fun event(context: Context, text: String) {
        UsbDebuggingEvents.record(context, "event: $text")
    }

    private fun stateOf(context: Context, alive: Boolean): String {
        val pm = runCatching { context.getSystemService(PowerManager::class.java) }.getOrNull()
        val km = runCatching { context.getSystemService(KeyguardManager::class.java) }.getOrNull()
        // Null when the service is missing or the call throws; shown as "?" below.
        val interactive = runCatching { pm?.isInteractive }.getOrNull()
        val locked = runCatching { km?.isKeyguardLocked }.getOrNull()
        val shellUsb = UsbDebuggingShellRead.current()
        return buildString {
            append("recorder=")
            append(if (alive) "alive" else "DOWN")
            append(" adbd=").append(AdbShell.adbdState())
            append(" usb=").append(AdbShell.usbDebuggingState(context))
                .append("(shell:").append(shellUsb?.let { if (it) "on" else "off" } ?: "?").append(")")
            append(" wd=").append(if (AdbShell.isWirelessDebuggingEnabled(context)) "on" else "off")
            append(" wifi=").append(WifiState.of(context))
            // A throwing loopback check counts as "none".
            append(" offlinePort=").append(if (runCatching { AdbShell.isLoopbackArmed(context) }.getOrDefault(false)) "armed" else "none")
            append(" screen=").append(
                when (interactive) {
                    true -> "on"
                    false -> "off"
                    null -> "?"
                }
            ).append(if (locked == true) "+locked" else "")
            append(" chargeOnlyAdb=").append(UsbOffSnapshot.chargingAdb(context) ?: "absent")
        }
    }
}
