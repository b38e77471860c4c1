package com.cyremex.callvault.utils

import com.cyremex.callvault.data.recordings.RecordingDirection

/**
 * Picks a call's start time from call log entries for Honor/MagicOS dialers.
 * Pure for testability.
 */
object HonorCallStart {

    /** Grace allowed after the recording start. */
    const val CLOCK_SLACK_MS = 5_000L

    /** Bound on how far back before the recording start a matching entry is searched. */
    const val MAX_RING_MS = 180_000L

    data class LogEntry(
        val date: Long,
        val number: String,
        val direction: RecordingDirection,
    )

    /**
     * The latest `date` among `entries` rows whose `date` is in
     * `[recordingStartMillis - MAX_RING_MS, recordingStartMillis + CLOCK_SLACK_MS]`,
     * whose `direction` equals `direction` and whose `number` matches `number`
     * per `sameNumber` — or null when no row qualifies or `number` is null/blank.
     */
    fun pick(
        entries: List<LogEntry>,
        recordingStartMillis: Long,
        direction: RecordingDirection,
        number: String?,
        sameNumber: (callLogNumber: String, answerNumber: String) -> Boolean,
    ): Long? {
        /**
         * Without a number nothing can match, so this returns before sameNumber sees a blank
         * value.
         */
        if (number.isNullOrBlank()) return null
        /**
         * Window example: a start of 1,000,000 ms gives the range 820,000 to 1,005,000, with both
         * ends included.
         */
        val lower = recordingStartMillis - MAX_RING_MS
        val upper = recordingStartMillis + CLOCK_SLACK_MS
        /**
         * The latest qualifying entry wins, and an empty match yields null.
         */
        return entries
            .filter { it.direction == direction }
            .filter { it.date in lower..upper }
            .filter { sameNumber(it.number, number) }
            .maxOfOrNull { it.date }
    }
}
