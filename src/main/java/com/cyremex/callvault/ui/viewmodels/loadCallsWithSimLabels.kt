package com.cyremex.callvault.ui.viewmodels

import android.content.Context

import com.cyremex.callvault.data.calls.PhoneCall
import com.cyremex.callvault.data.calls.PhoneCallReader
import com.cyremex.callvault.data.calls.SimLabels

internal suspend fun loadCallsWithSimLabels(
    appContext: Context,
    isShowSimLabelEnabled: Boolean
): Pair<List<PhoneCall>, Map<Long, String>> {
    // Fetch every call in the log, capped at 500 rows.
    val calls = PhoneCallReader.since(
        appContext,
        0L,
        500
    )
    // SIM labels keyed by call start time, resolved only when the
    // "Show SIM label" setting is on. Calls without a resolvable SIM
    // are left out of the map.
    val simLabelByStartedAt: Map<Long, String> = if (isShowSimLabelEnabled) {
        // Fetched once and handed to one resolver that is reused for every call.
        val simWord = appContext.getString(com.cyremex.callvault.R.string.sim_label_word)
        val resolver = SimLabels.Resolver(appContext, simWord)
        buildMap {
            for (call in calls) {
                val info = resolver.simFor(call.accountComponent, call.accountId)
                // Calls sharing a start time share a key, so the later call's label replaces the
                // earlier one.
                if (info != null) put(call.startedAt, info.label)
            }
        }
    } else {
        emptyMap()
    }
    // The map is empty whenever the setting is off.
    return calls to simLabelByStartedAt
}
