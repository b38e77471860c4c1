package com.cyremex.callvault.integrations.adb

/**
 * Decides whether a shared adb session may be borrowed: only with offline
 * recording and USB debugging on, and never while loopback is armed.
 */
internal object LoopbackBorrowPolicy {

    /**
     * Any false requirement, or an armed loopback, refuses borrowing.
     */
    fun mayBorrow(
        offlineRecordingOn: Boolean,
        usbDebuggingOn: Boolean,
        loopbackArmed: Boolean,
    ): Boolean =
        offlineRecordingOn && usbDebuggingOn && !loopbackArmed
}
