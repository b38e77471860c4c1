/*
 * A three-valued choice with no behaviour of its own: RESTORE, ASK or NONE.
 */
package com.cyremex.callvault.integrations.adb

enum class UsbRestore {
    RESTORE,
    ASK,
    NONE,
}
