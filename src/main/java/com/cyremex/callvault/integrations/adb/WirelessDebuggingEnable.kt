package com.cyremex.callvault.integrations.adb

/**
 * The outcomes of WirelessDebuggingEnableGate.decide, in the order it checks them.
 */
enum class WirelessDebuggingEnable {
    // Wireless debugging is already on.
    ALREADY_ON,

    // No grant to change the setting.
    NO_GRANT,

    // The user turned Wireless debugging off, it is not enforced, and nothing
    // asked to turn it back on. This is the one branch that abstains.
    RESPECT_USER,

    // Not connected to Wi-Fi.
    NO_WIFI,

    // Turn it on.
    WRITE,
}
