package com.cyremex.callvault.integrations.adb

/**
 * Single answer to "is USB debugging on?".
 *
 * The setting is checked first, then the shell reading when there is one,
 * then adbd's state. A running adbd only counts as ON while wireless
 * debugging is off.
 *
 * Pure Kotlin, no Android types.
 */
object UsbDebuggingPolicy {

    fun of(
        settingSaysOn: Boolean,
        adbd: AdbdState,
        wirelessDebuggingOn: Boolean,
        shellSaysOn: Boolean? = null,
    ): UsbDebuggingState = when {
        settingSaysOn -> UsbDebuggingState.ON
        // Consulted only when the setting reads off; a definite shell reading overrides adbd.
        shellSaysOn == true -> UsbDebuggingState.ON
        shellSaysOn == false -> UsbDebuggingState.OFF
        // With wireless debugging on, a running adbd gives UNKNOWN, not ON.
        adbd == AdbdState.RUNNING && !wirelessDebuggingOn -> UsbDebuggingState.ON
        adbd == AdbdState.STOPPED -> UsbDebuggingState.OFF
        else -> UsbDebuggingState.UNKNOWN
    }
}
