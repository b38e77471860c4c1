package com.cyremex.callvault.utils

/**
 * Pure helpers for recovering the number a redirected call was actually dialled to,
 * kept free of android.* so they can be tested on the JVM.
 */
object RedirectedCall {

    /** How far a call-log entry's `date` may lie before the recording start. */
    const val MAX_CALL_LEAD_MS = 180_000L

    const val MAX_DIAL_LEAD_MS = 60_000L

    /** How far a call-log entry's `date` may lie after the recording start. */
    const val CLOCK_SLACK_MS = 5_000L

    /**
     * Pick the number to use at OFFHOOK.
     *
     * @param handleNumber the number Telecom reports for the call; may be null or blank.
     * @param dialledNumber the number recovered from the call log; may be null or blank.
     * @param sameNumber the number equality, injected so this stays free of android.*.
     * @return [handleNumber] when no dialled number was recovered or it equals the handle,
     *   otherwise the dialled number.
     */
    fun numberAtOffhook(
        handleNumber: String?,
        dialledNumber: String?,
        sameNumber: (String, String) -> Boolean,
    ): String? {
        if (dialledNumber.isNullOrBlank()) return handleNumber
        // A handle equal to the recovered number means a direct call, not a redirect.
        if (!handleNumber.isNullOrBlank() && sameNumber(dialledNumber, handleNumber)) return handleNumber
        return dialledNumber
    }

    /**
     * The call-log entry that belongs to the recording started at [recordingStartMillis],
     * or null when none matches.
     *
     * An entry matches when its `date` lies between [MAX_CALL_LEAD_MS] before and
     * [CLOCK_SLACK_MS] after the recording start and it was last modified no earlier
     * than the recording start. Of the matches, the one with the latest `date` wins.
     */
    fun entryForCall(entries: List<LogEntry>, recordingStartMillis: Long): LogEntry? =
        entries
            .filter {
                it.date in
                    (recordingStartMillis - MAX_CALL_LEAD_MS)..(recordingStartMillis + CLOCK_SLACK_MS)
            }
            .filter { (_, lastModified) -> lastModified >= recordingStartMillis }
            .maxByOrNull { it.date }

    /**
     * The entry's number when it differs from [handleNumber], or `null` when the handle
     * or the entry's number is blank, or both are the same number.
     */
    fun dialledNumber(
        entry: LogEntry,
        handleNumber: String?,
        sameNumber: (String, String) -> Boolean,
    ): String? {
        if (handleNumber.isNullOrBlank()) return null
        if (entry.number.isBlank()) return null
        // Handle == entry ⇒ a direct call.
        if (sameNumber(entry.number, handleNumber)) return null
        return entry.number
    }

    /** The call-log fields the matching needs, decoupled from the `CallLog.Calls` cursor. */
    data class LogEntry(val date: Long, val lastModified: Long, val number: String)
}
