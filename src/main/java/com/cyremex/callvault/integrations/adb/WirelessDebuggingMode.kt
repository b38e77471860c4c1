/*
 * Builds three modes from two flags, and enforced implies neverTurnOff in every constant.
 */
package com.cyremex.callvault.integrations.adb

enum class WirelessDebuggingMode(
    val enforced: Boolean,
    val neverTurnOff: Boolean,
) {

    WHEN_NEEDED(false, false),

    KEEP_ON(false, true),

    KEEP_ON_ALWAYS(true, true),
    ;

    companion object {
        /**
         * Enforced wins, so of(true, false) gives KEEP_ON_ALWAYS, whose neverTurnOff is true. The
         * flags therefore don't round-trip.
         */
        fun of(enforced: Boolean, neverTurnOff: Boolean): WirelessDebuggingMode = when {
            enforced -> KEEP_ON_ALWAYS
            neverTurnOff -> KEEP_ON
            else -> WHEN_NEEDED
        }
    }
}
