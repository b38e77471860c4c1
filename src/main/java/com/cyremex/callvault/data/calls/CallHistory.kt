package com.cyremex.callvault.data.calls

import kotlin.math.abs

/**
 * Builds the user's call history from two sources: the device call log
 * ([PhoneCall]) and the app's recordings. A recording that starts close
 * enough to a connected call absorbs that call, so a connected call is
 * never listed twice.
 */
object CallHistory {

    sealed interface Entry {
        val at: Long

        /** A call the app captured, with its log entry when one matched. */
        data class Recorded<R>(
            val recording: R,
            override val at: Long,
            val call: PhoneCall?,
        ) : Entry

        /** A call in the log with no matching recording. */
        data class NotRecorded(val call: PhoneCall) : Entry {
            override val at: Long get() = call.startedAt
        }
    }

    /** Filters over the unified list. */
    enum class Filter { ALL, RECORDED, NOT_RECORDED, MISSED }

    /**
     * Returns one entry per call plus one per recording that matched no call, newest first. A call
     * at 1_000_000 and a recording at 1_030_000 differ by 30_000 ms, within the 120_000 ms
     * tolerance, so they merge.
     */
    fun <R> build(
        calls: List<PhoneCall>,
        recordings: List<R>,
        startOf: (R) -> Long?,
        isPhoneCall: (R) -> Boolean,
    ): List<Entry> {
        // Pending keeps only phone-call recordings with a known start; the !! calls below rely on
        // this.
        val pending = recordings
            .filter(isPhoneCall)
            .mapNotNull { recording -> startOf(recording)?.let { recording to it } }
            .map { it.first }
            .toMutableList()

        val entries = ArrayList<Entry>(calls.size + recordings.size)

        // Newest calls pick first, so when two calls are near one recording, the later call gets
        // it.
        for (call in calls.sortedByDescending { it.startedAt }) {
            val match = if (
                call.kind == CallKind.INCOMING || call.kind == CallKind.OUTGOING
            ) {
                // nearest pending recording within tolerance of the call's start
                pending
                    .map { it to abs(startOf(it)!! - call.startedAt) }
                    .filter { (_, delta) -> delta <= PhoneCallMatch.TOLERANCE_MS }
                    .minByOrNull { (_, delta) -> delta }?.first
            } else {
                null
            }
            if (match != null) {
                // A recording absorbs at most one call.
                pending.remove(match)
                entries += Entry.Recorded(match, startOf(match)!!, call)
            } else {
                entries += Entry.NotRecorded(call)
            }
        }

        // Recordings without a matching call still belong in the history.
        recordings
            .filterNot { it in entries.filterIsInstance<Entry.Recorded<*>>().map { e -> e.recording } }
            .forEach { entries += Entry.Recorded(it, startOf(it) ?: 0L, null) }

        // Recordings without a start carry 0 and sort last.
        return entries.sortedByDescending { it.at }
    }

    fun filter(entries: List<Entry>, filter: Filter): List<Entry> = when (filter) {
        Filter.ALL -> entries
        Filter.RECORDED -> entries.filterIsInstance<Entry.Recorded<*>>()
        Filter.MISSED -> entries
            .filterIsInstance<Entry.NotRecorded>()
            .filter { it.call.kind == CallKind.MISSED || it.call.kind == CallKind.REJECTED }
        // connected calls that produced no recording
        Filter.NOT_RECORDED -> entries
            .filterIsInstance<Entry.NotRecorded>()
            .filter { it.call.kind == CallKind.INCOMING || it.call.kind == CallKind.OUTGOING }
    }
}
