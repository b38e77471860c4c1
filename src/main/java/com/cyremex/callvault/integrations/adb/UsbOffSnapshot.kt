/*
 * Takes a one-time snapshot of the screen's interactive state, keyguard lock, power source, USB
 * state flags, Wi-Fi reachability and the allow_charging_adb global setting, and prints them on
 * one line through toString. Each probe in capture runs on its own inside runCatching, so a
 * missing service or a thrown exception gives a fallback value and the rest of the snapshot still
 * completes. Both broadcast reads pass a null receiver to registerReceiver, which returns the
 * current sticky intent without registering anything.
 */
package com.cyremex.callvault.integrations.adb

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings

data class UsbOffSnapshot(
    val screenOn: Boolean,
    val locked: Boolean,
    val plugged: String,
    val usb: String,
    val wifi: WifiState,
    val chargingAdb: Int?,
) {
    override fun toString(): String {
        val screen = if (screenOn) "on" else "off"
        val charging = chargingAdb?.toString() ?: "absent"
        return "screen=$screen locked=$locked power=$plugged usb=[$usb] wifi=$wifi " +
            "$CHARGING_ADB=$charging"
    }

    companion object {
        const val CHARGING_ADB = "allow_charging_adb"

        private const val USB_STATE = "android.hardware.usb.action.USB_STATE"

        fun capture(context: Context): UsbOffSnapshot {
            val power = context.getSystemService(PowerManager::class.java)
            val keyguard = context.getSystemService(KeyguardManager::class.java)
            // If a service is missing, the !! throws inside runCatching, so screenOn falls back to
            // true and locked falls back to false.
            return UsbOffSnapshot(
                screenOn = runCatching { power!!.isInteractive }.getOrDefault(true),
                locked = runCatching { keyguard!!.isKeyguardLocked }.getOrDefault(false),
                plugged = pluggedOf(context),
                usb = usbStateOf(context),
                wifi = WifiState.of(context),
                chargingAdb = chargingAdb(context),
            )
        }

        /**
         * The value is trimmed before parsing. An unset or non-numeric value, or any exception
         * while reading it, gives null, which toString prints as absent.
         */
        fun chargingAdb(context: Context): Int? = runCatching {
            Settings.Global.getString(context.contentResolver, CHARGING_ADB)?.trim()?.toIntOrNull()
        }.getOrNull()

        private fun pluggedOf(context: Context): String {
            val sticky = runCatching {
                context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }.getOrNull() ?: return "?"
            // A missing extra reads as -1 and, like any other value not listed, maps to "?". Zero
            // means no external power source.
            return when (sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                0 -> "battery"
                BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                else -> "?"
            }
        }

        private fun usbStateOf(context: Context): String {
            val sticky = runCatching {
                context.registerReceiver(null, IntentFilter(USB_STATE))
            }.getOrNull() ?: return "?"
            val extras = sticky.extras ?: return "?"
            // Keys are sorted so the output order is stable, and only extras that equal Boolean
            // true are kept. For example, {connected=true, adb=true, configured=false} gives
            // "adb,connected". If no extra is true, the result is an empty string.
            return extras.keySet().sorted()
                .filter { extras.get(it) == true }
                .joinToString(",")
        }
    }
}
