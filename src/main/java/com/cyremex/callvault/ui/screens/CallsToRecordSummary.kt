package com.cyremex.callvault.ui.screens

/**
 * What calls will be recorded.
 *
 * @property which which kinds of calls are covered.
 * @property direction how much of each call's audio is recorded; may be null.
 */
data class CallsToRecordSummary(
    val which: CallsWhich,
    val direction: RecordingSummary?,
)
