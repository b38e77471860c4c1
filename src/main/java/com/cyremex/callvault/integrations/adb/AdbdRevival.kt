package com.cyremex.callvault.integrations.adb

/**
 * What to do about a stopped adbd, as decided by [AdbdRevivalPolicy].
 */
enum class AdbdRevival {
    /** Nothing to do: adbd is up, or something else keeps it answering. */
    NOTHING,

    /** A grant is present and wireless debugging is off: turn it on. */
    ENABLE_WIRELESS_DEBUGGING,

    /** A grant is present and wireless debugging is already on: toggle it off and on again. */
    CYCLE_WIRELESS_DEBUGGING,

    /** WiFi is not connected, so there is nothing to revive over. */
    NEEDS_WIFI,

    /** adbd is stopped, USB debugging is off, and there is no grant to act with. */
    NO_GRANT,
}
