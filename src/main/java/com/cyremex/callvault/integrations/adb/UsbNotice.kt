/*
 * Enumerates the USB notice outcomes: none, data-mode risk, or an unchecked state.
 */
package com.cyremex.callvault.integrations.adb

enum class UsbNotice { NONE, DATA_MODE_RISK, COULD_NOT_CHECK }
