package com.cyremex.callvault.services.call

import android.telephony.PhoneNumberUtils

/**
 * Number matching for the "calls to skip" rules.
 */
object ContactIgnoreRule {

    /**
     * Whether [a] and [b] are the same phone number, with the dialer's formatting and a country
     * prefix on one side only allowed for ([PhoneNumberUtils.compare]). Blank numbers never match.
     */
    fun sameNumber(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) return false
        return PhoneNumberUtils.compare(a, b)
    }
}
