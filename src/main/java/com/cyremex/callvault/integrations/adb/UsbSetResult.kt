/*
 * Three outcome values with no behaviour of their own: APPLIED, BUSY_RECORDING or UNAVAILABLE.
 */
package com.cyremex.callvault.integrations.adb

enum class UsbSetResult {
    APPLIED,
    BUSY_RECORDING,
    UNAVAILABLE,
}
