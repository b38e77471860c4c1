/*
 * Derives a plan from the USB debugging state, then combines that plan with ownership flags to
 * decide whether the setting may be released and how. Callers pass the result of plan into
 * mayRelease and releaseDecision.
 */
package com.cyremex.callvault.integrations.adb

object WirelessDebuggingPolicy {

    fun plan(
        isUsbDebuggingEnabled: Boolean,
        isLoopbackArmed: Boolean,
    ): WirelessDebuggingPlan = if (isUsbDebuggingEnabled) {
        WirelessDebuggingPlan.DROP_USB_KEEPS_ADBD
    } else {
        WirelessDebuggingPlan.KEEP_ONLY_TRANSPORT
    }

    fun mustKeepWirelessDebugging(plan: WirelessDebuggingPlan): Boolean = when (plan) {
        WirelessDebuggingPlan.DROP_USB_KEEPS_ADBD -> false

        WirelessDebuggingPlan.KEEP_ONLY_TRANSPORT -> true
    }

    /**
     * True only for DROP_USB_KEEPS_ADBD with weEnabledIt. This matches releaseDecision's
     * SWITCH_OFF case whenever neverTurnOff is false.
     */
    fun mayRelease(
        plan: WirelessDebuggingPlan,
        weEnabledIt: Boolean,
    ): Boolean = weEnabledIt && !mustKeepWirelessDebugging(plan)

    fun releaseDecision(
        plan: WirelessDebuggingPlan,
        weEnabledIt: Boolean,
        neverTurnOff: Boolean,
    ): WirelessDebuggingRelease = when {
        // neverTurnOff is checked before ownership, so neverTurnOff=true with weEnabledIt=false
        // gives LEAVE_SETTING_ON, not LEAVE_USERS_SWITCH.
        neverTurnOff -> WirelessDebuggingRelease.LEAVE_SETTING_ON

        !weEnabledIt -> WirelessDebuggingRelease.LEAVE_USERS_SWITCH

        mustKeepWirelessDebugging(plan) -> WirelessDebuggingRelease.KEEP_ONLY_TRANSPORT

        else -> WirelessDebuggingRelease.SWITCH_OFF
    }
}
