package com.cyremex.callvault.utils

/**
 * Cleans the numbers that the call log and Telecom hand over, which some OEM dialers mangle
 * (a `tel:` prefix, percent-encoding, caller-ID prefixes, separators, pause and wait digits).
 * Pure, so it is testable on the JVM.
 */
object PhoneNumberManager {

    /** Caller-ID suppression prefixes dialled in front of the number (GSM and North America). */
    private val CALLER_ID_PREFIXES = listOf("#31#", "*31#", "*67")

    /** Separators people and dialers put inside numbers. */
    private val SEPARATORS = Regex("[\\s\\-().\\u00A0/]")

    /** Pause and wait characters; everything after them is dialled later, not part of the number. */
    private val POST_DIAL = Regex("[,;pPwW]")

    /** A number this app can name a file by: an optional leading `+` and 3 or more digits. */
    private val PLAIN_NUMBER = Regex("\\+?\\d{3,}")

    /**
     * The number in a plain `+digits` form, or null when nothing usable is left (blank, a
     * withheld-number marker such as "-1" or "Unknown", or too short to be a number).
     * Example: "tel:%2B44%2020%207946%200018,123" gives "+442079460018".
     */
    fun sanitizeOemNumber(number: String): String? {
        var value = number.trim()
        if (value.startsWith("tel:", ignoreCase = true)) value = value.substring(4)
        value = value.replace("%2B", "+", ignoreCase = true).replace("%20", " ").replace("%23", "#")
        // Post-dial digits (extensions, PINs) are cut before anything else is looked at.
        value = value.split(POST_DIAL, limit = 2).first()
        value = value.replace(SEPARATORS, "")
        CALLER_ID_PREFIXES.firstOrNull { value.startsWith(it) }?.let { value = value.removePrefix(it) }
        return value.takeIf { PLAIN_NUMBER.matches(it) }
    }
}
