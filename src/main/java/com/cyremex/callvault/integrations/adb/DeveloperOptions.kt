package com.cyremex.callvault.integrations.adb

import android.content.Context
import android.provider.Settings

/**
 * Reads whether Developer Options is on, combining the global setting with the
 * USB debugging, wireless debugging and adbd signals (see [DeveloperOptionsPolicy]).
 */
object DeveloperOptions {

    /**
     * UNKNOWN counts as not enabled here.
     */
    fun isEnabled(context: Context): Boolean = state(context) == DeveloperOptionsState.ON

    fun state(context: Context): DeveloperOptionsState {
        // If the global setting cannot be read it counts as not on; the other signals can still
        // give ON.
        val global = try {
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0,
            ) == 1
        } catch (_: Throwable) {
            false
        }

        val usb = AdbShell.usbDebuggingState(context)

        val wireless = try {
            AdbShell.isWirelessDebuggingEnabled(context)
        } catch (_: Throwable) {
            false
        }
        // An unreadable adbd state becomes UNKNOWN, which can never produce OFF.
        val adbd = try {
            AdbShell.adbdState()
        } catch (_: Throwable) {
            AdbdState.UNKNOWN
        }

        return DeveloperOptionsPolicy.of(
            settingSaysOn = global,
            usbDebugging = usb,
            wirelessDebuggingOn = wireless,
            adbd = adbd,
        )
    }

    /** True only when Developer Options is positively known to be off. */
    fun isExplicitlyDisabled(context: Context): Boolean =
        state(context) == DeveloperOptionsState.OFF
}
