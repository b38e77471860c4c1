package com.cyremex.callvault.data.recordings

import android.content.Context
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.calls.PhoneCallMatch
import com.cyremex.callvault.data.calls.PhoneCallReader
import com.cyremex.callvault.data.calls.SimLabels

/**
 * Gives each phone-call recording the label of the SIM its call used, taken from the matching
 * call-log row. Only while the "Show SIM label" setting is on; the items come back unchanged
 * otherwise, and on any failure.
 */
fun RecordingsRepository.withSimLabels(
    context: Context,
    items: List<RecordingsRepository.RecordingItem>,
): List<RecordingsRepository.RecordingItem> = runCatching {
    if (!AppPreferences(context).isShowSimLabelEnabled()) return items
    val starts = items.mapNotNull { it.startedAtMillis }
    if (starts.isEmpty()) return items
    val calls = PhoneCallReader.since(context, starts.min() - PhoneCallMatch.TOLERANCE_MS)
    if (calls.isEmpty()) return items
    val resolver = SimLabels.Resolver(context, context.getString(R.string.sim_label_word))
    items.map { item ->
        val call = item.startedAtMillis?.takeIf { item.voipApp == null }?.let { PhoneCallMatch.nearest(calls, it) }
        val label = call?.let { resolver.simFor(it.accountComponent, it.accountId)?.label }
        if (label != null) item.copy(simLabel = label) else item
    }
}.getOrDefault(items)
