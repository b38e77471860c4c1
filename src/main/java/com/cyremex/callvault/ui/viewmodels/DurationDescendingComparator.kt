/*
 * Orders recordings longest first by comparing b against a; a missing duration counts as -1, so it
 * sorts after any non-negative duration.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.RecordingsRepository

internal class DurationDescendingComparator : Comparator<RecordingsRepository.RecordingItem> {
    override fun compare(a: RecordingsRepository.RecordingItem, b: RecordingsRepository.RecordingItem): Int =
        compareValues(b.durationSeconds ?: -1L, a.durationSeconds ?: -1L)
}
