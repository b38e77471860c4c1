package com.cyremex.callvault.integrations.adb

/**
 * Three-state reading of USB debugging, as [UsbDebuggingPolicy] combines it.
 *
 * UNKNOWN is neither on nor off, so a doubtful reading never offers to turn it on or off.
 */
enum class UsbDebuggingState {
    ON,
    OFF,
    UNKNOWN,
    ;

    val isOn: Boolean get() = this == ON

    val isOff: Boolean get() = this == OFF
}
