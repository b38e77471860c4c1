package com.cyremex.callvault.ui.screens

/**
 * Which directions carrier recording covers: off, both, one of them, or neither (manual only).
 */
fun recordingSummary(isCarrierOn: Boolean, isIncomingOn: Boolean, isOutgoingOn: Boolean): RecordingSummary = when {
    // Carrier off returns OFF even when both direction flags are set.
    !isCarrierOn -> RecordingSummary.OFF
    isIncomingOn && isOutgoingOn -> RecordingSummary.BOTH
    isIncomingOn -> RecordingSummary.INCOMING_ONLY
    isOutgoingOn -> RecordingSummary.OUTGOING_ONLY
    else -> RecordingSummary.MANUAL_ONLY
}

/**
 * Switched-on / total across the available switches.
 */
internal fun countSummary(switches: List<SwitchSummaryInput>): CountSummary {
    // Unavailable switches count in neither part. For example, five switches with three available
    // and two of those on gives 2 of 3. An empty list gives 0 of 0.
    val shown = switches.filter { it.isAvailable }
    return CountSummary(shown.count { it.isOn }, shown.size)
}

/**
 * Example: joinSummary(listOf("A", null, " ", "B")) gives "A · B", since null and blank parts are
 * dropped before joining.
 */
const val SUMMARY_SEPARATOR = " · "

/**
 * Joins the non-blank summary parts with [SUMMARY_SEPARATOR].
 */
fun joinSummary(parts: List<String?>): String =
    parts.filter { !it.isNullOrBlank() }.joinToString(SUMMARY_SEPARATOR)

/**
 * Which of phone and app recording are on, plus the direction summary when phone recording is on.
 */
fun callsToRecordSummary(
    isPhoneOn: Boolean,
    isAppOn: Boolean,
    isIncomingOn: Boolean,
    isOutgoingOn: Boolean,
): CallsToRecordSummary {
    val which = when {
        isPhoneOn && isAppOn -> CallsWhich.PHONE_AND_APP
        isPhoneOn -> CallsWhich.PHONE_ONLY
        isAppOn -> CallsWhich.APP_ONLY
        else -> CallsWhich.NONE
    }
    // recordingSummary gets true because isPhoneOn is already checked, so OFF never appears here.
    // The direction part is null while phone recording is off.
    return CallsToRecordSummary(
        which,
        if (isPhoneOn) recordingSummary(true, isIncomingOn, isOutgoingOn) else null,
    )
}

/**
 * Number of rules switched on.
 */
fun activeRuleCount(rules: List<Boolean>): Int = rules.count { it }

/**
 * `hh:mm`, with both hour and minute zero-padded to two digits.
 */
fun clockTime(hour: Int, minute: Int): String =
    "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
