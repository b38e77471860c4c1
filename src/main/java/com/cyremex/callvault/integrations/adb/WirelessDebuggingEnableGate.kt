/*
 * Checks its reasons in a fixed order so that the earlier ones win: already on, then no grant,
 * then the user's off switch, then Wi-Fi, and otherwise WRITE.
 */
package com.cyremex.callvault.integrations.adb

object WirelessDebuggingEnableGate {

    fun decide(
        alreadyOn: Boolean,
        hasGrant: Boolean,
        wifi: WifiState,
        userTurnedOff: Boolean = false,
        enforced: Boolean = false,
        userRequested: Boolean = false,
        borrowingForLoopback: Boolean = false,
    ): WirelessDebuggingEnable = when {
        alreadyOn -> WirelessDebuggingEnable.ALREADY_ON
        !hasGrant -> WirelessDebuggingEnable.NO_GRANT
        // Enforced, userRequested or borrowingForLoopback, any one of them, overrides the user's
        // off switch.
        userTurnedOff && !enforced && !userRequested && !borrowingForLoopback ->
            WirelessDebuggingEnable.RESPECT_USER

        // Only NOT_CONNECTED blocks here, so UNKNOWN Wi-Fi still leads to WRITE.
        wifi == WifiState.NOT_CONNECTED -> WirelessDebuggingEnable.NO_WIFI
        else -> WirelessDebuggingEnable.WRITE
    }
}
