/*
 * Two plans, which WirelessDebuggingPolicy.plan chooses only from whether USB debugging is
 * enabled.
 */
package com.cyremex.callvault.integrations.adb

enum class WirelessDebuggingPlan {

    DROP_USB_KEEPS_ADBD,

    KEEP_ONLY_TRANSPORT,
}
