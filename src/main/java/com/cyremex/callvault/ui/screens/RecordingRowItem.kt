/*
 * Renders one lazy-list row by casting items[index] to a RecordingItem and passing it to
 * recordingRow with a null second argument. It drives the Compose runtime's changed-bit protocol
 * directly. The row's body is skipped only when the composer is skipping and the dirty bits say
 * scope and index are unchanged.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.cyremex.callvault.data.recordings.RecordingsRepository

private class RecordingRowItem(
    private val items: List<Any?>,
    private val recordingRow: (RecordingsRepository.RecordingItem, String?, Composer, Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Mark scope and index as changed or unchanged unless the caller already knows.
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if ((dirty and 0x93) != 146 || !composer.skipping) {
            // The cast throws if the list holds anything other than a RecordingItem.
            val item = items[index] as RecordingsRepository.RecordingItem
            composer.startReplaceGroup(-1285765539)
            recordingRow(item, null, composer, 432)
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
