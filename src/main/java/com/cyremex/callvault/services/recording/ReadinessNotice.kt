package com.cyremex.callvault.services.recording

import com.cyremex.callvault.integrations.adb.UsbDebuggingState
import com.cyremex.callvault.integrations.adb.WifiState

/**
 * The one readiness notice the keep-alive shows, ranked from the readiness facts by [of].
 */
enum class ReadinessNotice {
    /** The recorder answers; calls will be recorded. */
    READY,

    /** Ready, but recording without Wi-Fi is paused: its loopback needs USB debugging. */
    READY_OFFLINE_PAUSED,

    /** Not ready yet, with nothing known to be wrong. */
    STARTING,

    /** Neither USB nor wireless debugging is on, and the app cannot turn one on itself. */
    NO_DEBUGGING,

    /** Wireless debugging needs Wi-Fi, and there is none and no loopback to fall back on. */
    NEEDS_WIFI,

    /** As [NEEDS_WIFI], for a recorder that stopped and keeps failing to come back. */
    NEEDS_WIFI_TO_RESTART,

    /** The user turned wireless debugging off, and the app does not turn it back on by itself. */
    WD_OFF_BY_USER,

    /** The phone no longer trusts the app's adb key; pairing again is needed. */
    PAIRING_LOST,

    /** Recovery keeps failing for a reason none of the above explains. */
    STUCK;

    companion object {
        /**
         * Ranks the facts. A ready recorder wins over everything; among the problems, the most
         * specific cause comes first: a lost pairing, wireless debugging the user turned off, no
         * debugging at all, then no Wi-Fi, then a stuck recovery.
         */
        fun of(
            ready: Boolean,
            recoveryStuck: Boolean,
            usbDebuggingState: UsbDebuggingState,
            wirelessDebuggingOn: Boolean,
            wifiState: WifiState,
            hasLiveLoopback: Boolean,
            hasWriteSecureSettings: Boolean,
            wdOffByUser: Boolean,
            wirelessDebuggingEnforced: Boolean,
            offlineRecordingEnabled: Boolean,
            pairingLostConfirmed: Boolean,
        ): ReadinessNotice {
            if (ready) {
                // Offline recording rides the loopback, which needs USB debugging; without it the
                // recorder still works over Wi-Fi, but not offline.
                return if (offlineRecordingEnabled && !hasLiveLoopback) READY_OFFLINE_PAUSED else READY
            }
            if (pairingLostConfirmed) return PAIRING_LOST
            // A live loopback reaches adbd without wireless debugging, so these only matter without one.
            if (!hasLiveLoopback) {
                if (wdOffByUser && !wirelessDebuggingOn && !wirelessDebuggingEnforced) return WD_OFF_BY_USER
                if (usbDebuggingState.isOff && !wirelessDebuggingOn && !hasWriteSecureSettings) return NO_DEBUGGING
                if (wifiState == WifiState.NOT_CONNECTED) {
                    return if (recoveryStuck) NEEDS_WIFI_TO_RESTART else NEEDS_WIFI
                }
            }
            return if (recoveryStuck) STUCK else STARTING
        }
    }
}
