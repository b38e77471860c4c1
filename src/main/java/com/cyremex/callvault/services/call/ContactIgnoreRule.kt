package com.cyremex.callvault.services.call

import android.telephony.PhoneNumberUtils
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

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

    /**
     * Whether [number] belongs to another country than [homeIso] (the phone's ISO country code):
     * by the number's region where libphonenumber knows it, else by its country calling code. A
     * number that does not parse counts as a home one.
     */
    fun isAbroad(number: String, homeIso: String): Boolean {
        val util = PhoneNumberUtil.getInstance()
        val home = homeIso.uppercase(Locale.ROOT)
        val parsed = runCatching { util.parse(number, home) }.getOrNull() ?: return false
        val region = util.getRegionCodeForNumber(parsed)
        return if (region != null) region != home else parsed.countryCode != util.getCountryCodeForRegion(home)
    }
}
