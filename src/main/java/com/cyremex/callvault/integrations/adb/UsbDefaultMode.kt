package com.cyremex.callvault.integrations.adb

/**
 * Default USB mode, paired with the function argument used for `svc usb`.
 */
enum class UsbDefaultMode(val svcArg: String) {
    /** Charging only. */
    CHARGING(""),
    /** MTP / file transfer. */
    FILE_TRANSFER("mtp"),
    /** PTP / still-image transfer. */
    PTP("ptp"),
    /** RNDIS / USB tethering. */
    TETHERING("rndis"),
    /** MIDI device. */
    MIDI("midi"),
    /** Debugging-only. */
    DEBUGGING_ONLY("adb"),
    /** State couldn't be read. */
    UNKNOWN(""),
}
