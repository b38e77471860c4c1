package com.cyremex.callvault.data.recordings

import android.content.Context
import android.provider.CallLog
import com.cyremex.callvault.data.calls.CallKind
import com.cyremex.callvault.data.calls.PhoneCall
import com.cyremex.callvault.data.calls.PhoneCallMatch
import com.cyremex.callvault.utils.AppLogger

/**
 * Finds the call-log row of each recording with one call-log query for all of them.
 */
object CallDurationLookup {

    /** The call a recording belongs to: how long it lasted and which way it went. */
    data class Match(val durationSeconds: Long, val isIncoming: Boolean)

    /**
     * The matching call for each start time in [startedAts] that has one within
     * [PhoneCallMatch.TOLERANCE_MS]; starts without a match are left out. Without call-log
     * access the map is empty.
     */
    fun matchesFor(context: Context, startedAts: List<Long>): Map<Long, Match> {
        if (startedAts.isEmpty()) return emptyMap()
        val calls = runCatching {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE),
                "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?",
                arrayOf(
                    (startedAts.min() - PhoneCallMatch.TOLERANCE_MS).toString(),
                    (startedAts.max() + PhoneCallMatch.TOLERANCE_MS).toString(),
                ),
                null,
            )?.use { c ->
                buildList {
                    while (c.moveToNext()) add(PhoneCall(c.getLong(0), c.getLong(1), kindOf(c.getInt(2))))
                }
            }.orEmpty()
        }.getOrElse {
            AppLogger.w(RecordingsRepository.TAG, "Call log unreadable for durations: ${it.message}")
            emptyList()
        }
        if (calls.isEmpty()) return emptyMap()
        return buildMap {
            for (start in startedAts.distinct()) {
                val call = PhoneCallMatch.nearest(calls, start) ?: continue
                put(start, Match(call.durationSeconds, call.kind == CallKind.INCOMING))
            }
        }
    }

    /** Only answered calls can match a recording; every other type counts as OTHER. */
    private fun kindOf(type: Int): CallKind = when (type) {
        CallLog.Calls.INCOMING_TYPE, CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> CallKind.INCOMING
        CallLog.Calls.OUTGOING_TYPE -> CallKind.OUTGOING
        else -> CallKind.OTHER
    }
}
