/*
 * Emits one lazy-list item per entry, keyed by position since no key is passed; unrecorded calls
 * look up their SIM label in the shared UI state.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.cyremex.callvault.data.calls.CallHistory
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.ui.viewmodels.HomeViewModel.HomeUiState

// Home list rows: recorded calls go to [recordingRow], the rest to a plain call-history row.
internal fun LazyListScope.HomeEntryItemContent(
    items: List<CallHistory.Entry>,
    recordingRow: @Composable (RecordingsRepository.RecordingItem, originLabel: String?) -> Unit,
    uiState: State<HomeUiState>,
) {
    itemsIndexed(items) { _, entry ->
        when (entry) {
            is CallHistory.Entry.Recorded<*> -> {
                // Recorded is star-projected, so the recording is cast; any other recording type
                // throws ClassCastException here.
                val item = entry.recording as RecordingsRepository.RecordingItem
                recordingRow(item, originLabelOf(item))
            }
            is CallHistory.Entry.NotRecorded -> {
                // The SIM label is looked up by the call's startedAt; a missing map entry passes
                // null.
                CallHistoryRow(
                    entry = entry.call,
                    simLabel = uiState.value.callSimLabels[entry.call.startedAt],
                )
            }
        }
    }
}
