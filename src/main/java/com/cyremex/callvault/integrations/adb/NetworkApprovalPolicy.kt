package com.cyremex.callvault.integrations.adb

/**
 * The rules for asking approval before Wireless debugging changes, as pure functions so they
 * can be table-tested.
 */
object NetworkApprovalPolicy {
    /**
     * The match is exact and case-sensitive, so "approved" or " APPROVED" is refused and null
     * never matches.
     */
    private const val APPROVED = "APPROVED"

    /** Approval may be asked only with the setting on, in built-in mode, with the recorder alive and a WRITE gate. */
    fun mayApprove(
        settingOn: Boolean,
        builtInMode: Boolean,
        recorderAlive: Boolean,
        gate: WirelessDebuggingEnable,
    ): Boolean = settingOn && builtInMode && recorderAlive && gate == WirelessDebuggingEnable.WRITE

    /**
     * Only [APPROVED] proceeds: any other answer, or no answer at all, means the change does
     * not happen.
     */
    fun approved(answer: String?): Boolean = answer == APPROVED

    /** The "always allow" option follows whether the disable happens when idle. */
    fun alwaysAllow(disableWhenIdle: Boolean): Boolean = disableWhenIdle
}
