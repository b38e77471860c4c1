/*
 * Orders recordings ascending by startedAtMillis, using lastModified in its place when
 * startedAtMillis is null, so recordings without a start time still get a position.
 */
package com.cyremex.callvault.ui.viewmodels

import com.cyremex.callvault.data.recordings.RecordingsRepository

internal class StartedAtComparator : Comparator<RecordingsRepository.RecordingItem> {
    override fun compare(a: RecordingsRepository.RecordingItem, b: RecordingsRepository.RecordingItem): Int =
        compareValues(a.startedAtMillis ?: a.lastModified, b.startedAtMillis ?: b.lastModified)
}
