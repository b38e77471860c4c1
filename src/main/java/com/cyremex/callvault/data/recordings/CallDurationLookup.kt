package com.cyremex.callvault.data.recordings

import android.content.Context
import com.cyremex.callvault.data.calls.CallKind
import com.cyremex.callvault.data.calls.PhoneCallMatch
import com.cyremex.callvault.data.calls.PhoneCallReader

/**
 * Finds the call-log row of each recording with one call-log query for all of them.
 */
object CallDurationLookup {

    /** The call a recording belongs to: how long it lasted and which way it went. */
    data class Match(val durationSeconds: Long, val isIncoming: Boolean)

    /**
     * The matching call for each start time in [startedAts] that has one within
     * [PhoneCallMatch.TOLERANCE_MS]; starts without a match are left out.
     */
    fun matchesFor(context: Context, startedAts: List<Long>): Map<Long, Match> {
        if (startedAts.isEmpty()) return emptyMap()
        val calls = PhoneCallReader.since(context, startedAts.min() - PhoneCallMatch.TOLERANCE_MS, Int.MAX_VALUE)
        if (calls.isEmpty()) return emptyMap()
        return buildMap {
            for (start in startedAts.distinct()) {
                val call = PhoneCallMatch.nearest(calls, start) ?: continue
                put(start, Match(call.durationSeconds, call.kind == CallKind.INCOMING))
            }
        }
    }
}
