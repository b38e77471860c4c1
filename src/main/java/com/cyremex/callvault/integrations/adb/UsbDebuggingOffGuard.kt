package com.cyremex.callvault.integrations.adb

/**
 * Decides whether to warn before USB debugging is switched OFF.
 *
 *  - [UsbDebuggingOff.WARN_NO_WAY_IN]: wifi is not connected, so there is no
 *    way back in over wireless either. Takes precedence.
 *
 *  - [UsbDebuggingOff.WARN_LOSES_OFFLINE]: offline recording is on and goes
 *    down with it.
 *
 * Turning ON never warns.
 */
object UsbDebuggingOffGuard {

    /** Whether turning USB debugging off should warn the user first. Turning it ON always proceeds. */
    fun decide(turnOn: Boolean, offlineRecordingOn: Boolean, wifi: WifiState): UsbDebuggingOff = when {
        turnOn -> UsbDebuggingOff.PROCEED
        // Only NOT_CONNECTED triggers this; any other WifiState value falls through to the offline
        // check.
        wifi == WifiState.NOT_CONNECTED -> UsbDebuggingOff.WARN_NO_WAY_IN
        // Reached only with wifi connected, so losing offline recording is the sole concern.
        offlineRecordingOn -> UsbDebuggingOff.WARN_LOSES_OFFLINE
        else -> UsbDebuggingOff.PROCEED
    }
}
