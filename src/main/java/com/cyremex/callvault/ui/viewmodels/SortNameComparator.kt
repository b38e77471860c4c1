/*
 * Orders recordings by the name that the held HomeUiState's sortName gives for each, compared with
 * the supplied string comparator, so every comparison reads that one state.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.RecordingsRepository

internal class SortNameComparator(
    private val comparator: Comparator<String>,
    private val state: HomeViewModel.HomeUiState
) : Comparator<RecordingsRepository.RecordingItem> {
    override fun compare(a: RecordingsRepository.RecordingItem, b: RecordingsRepository.RecordingItem): Int =
        comparator.compare(state.sortName(a), state.sortName(b))
}
