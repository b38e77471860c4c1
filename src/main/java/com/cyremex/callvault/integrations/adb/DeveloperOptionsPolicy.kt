package com.cyremex.callvault.integrations.adb

/**
 * Pure combination of the developer-options signals into one of three states.
 *
 * Any positive signal means ON. OFF is only reported when USB debugging is
 * known to be off and adbd is known to be stopped; otherwise the answer is
 * UNKNOWN.
 */
object DeveloperOptionsPolicy {

    fun of(
        settingSaysOn: Boolean,
        usbDebugging: UsbDebuggingState,
        wirelessDebuggingOn: Boolean,
        adbd: AdbdState,
    ): DeveloperOptionsState = when {
        // Any single positive signal gives ON, so the order of these checks does not change the
        // result.
        settingSaysOn -> DeveloperOptionsState.ON

        usbDebugging.isOn -> DeveloperOptionsState.ON

        wirelessDebuggingOn -> DeveloperOptionsState.ON

        adbd == AdbdState.RUNNING -> DeveloperOptionsState.ON

        else -> when {
            // OFF needs both negatives to be known; any unknown reading gives UNKNOWN.
            usbDebugging.isOff && adbd == AdbdState.STOPPED -> DeveloperOptionsState.OFF
            else -> DeveloperOptionsState.UNKNOWN
        }
    }
}
