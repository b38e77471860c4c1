package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.MutableState
import com.cyremex.callvault.data.recordings.RecordingsRepository
import com.cyremex.callvault.ui.viewmodels.HomeViewModel

/** Fetch the derived part labels for a merged call and stage the Un-merge sheet. */
internal suspend fun loadUnMergeLabels(
    model: HomeViewModel,
    item: RecordingsRepository.RecordingItem,
    unMergeLabels: MutableState<List<String>>,
    unMergeFor: MutableState<RecordingsRepository.RecordingItem?>
) {
    val labels = model.mergedPartLabels(item.displayName)
    // Labels are set before the item, so anything reacting to unMergeFor becoming non-null already
    // sees this call's labels.
    unMergeLabels.value = labels
    unMergeFor.value = item
}
