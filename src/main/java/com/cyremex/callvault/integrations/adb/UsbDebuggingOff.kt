package com.cyremex.callvault.integrations.adb

/**
 * Outcome of [UsbDebuggingOffGuard.decide]: whether switching USB debugging
 * off needs a warning first.
 */
enum class UsbDebuggingOff {
    PROCEED,                 // turning it on, or off with nothing worth warning about
    WARN_LOSES_OFFLINE,      // fine to switch off, but offline recording is on and is affected too
    /**
     * Checked before WARN_LOSES_OFFLINE, so it wins when both apply.
     */
    WARN_NO_WAY_IN,          // no wifi connection either - no way back in over ADB
}
