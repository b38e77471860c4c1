/*
 * leavesItOn is true for LEAVE_SETTING_ON and LEAVE_USERS_SWITCH, and false for SWITCH_OFF and
 * KEEP_ONLY_TRANSPORT.
 */
package com.cyremex.callvault.integrations.adb

enum class WirelessDebuggingRelease(val leavesItOn: Boolean) {

    SWITCH_OFF(false),

    LEAVE_SETTING_ON(true),

    LEAVE_USERS_SWITCH(true),

    KEEP_ONLY_TRANSPORT(false),
}
