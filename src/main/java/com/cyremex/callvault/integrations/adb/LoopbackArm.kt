package com.cyremex.callvault.integrations.adb

/**
 * Outcome of trying to arm the local loopback adb connection.
 */
enum class LoopbackArm {

    ARMED,

    NEEDS_WIRELESS_DEBUGGING,

    NEEDS_USB_DEBUGGING,

    NO_WIFI,

    WIRELESS_DEBUGGING_REFUSED,

    NO_ADB_SERVICE,

    PORT_DID_NOT_COME_UP,
}
