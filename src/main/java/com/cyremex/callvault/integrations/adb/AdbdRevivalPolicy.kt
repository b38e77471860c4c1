package com.cyremex.callvault.integrations.adb

/**
 * Checks run in order and the first match wins.
 */
object AdbdRevivalPolicy {
    fun decide(
        adbd: AdbdState,
        usbDebuggingOn: Boolean,
        wirelessDebuggingOn: Boolean,
        wifi: WifiState,
        hasGrant: Boolean,
        mayEnable: Boolean = true,
        shizukuServerRunning: Boolean = false,
    ): AdbdRevival {
        // Only a stopped adbd needs reviving.
        if (adbd != AdbdState.STOPPED) return AdbdRevival.NOTHING

        // A running Shizuku server is left alone.
        if (shizukuServerRunning) return AdbdRevival.NOTHING

        // With USB debugging on there is nothing to do here.
        if (usbDebuggingOn) return AdbdRevival.NOTHING

        // Checked before the grant, so "connect to WiFi" is asked first.
        if (wifi == WifiState.NOT_CONNECTED) return AdbdRevival.NEEDS_WIFI

        // Reached only with WiFi connected, so this holds whether or not wireless debugging is on.
        if (!hasGrant) return AdbdRevival.NO_GRANT

        // The switch is already on, so only a toggle off and on brings adbd back.
        if (wirelessDebuggingOn) return AdbdRevival.CYCLE_WIRELESS_DEBUGGING

        // mayEnable only stops turning the switch on; cycling an already-on switch is returned
        // above.
        if (!mayEnable) return AdbdRevival.NOTHING

        return AdbdRevival.ENABLE_WIRELESS_DEBUGGING
    }
}
