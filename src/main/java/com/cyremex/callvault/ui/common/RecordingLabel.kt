package com.cyremex.callvault.ui.common

import com.cyremex.callvault.data.recordings.ImportedRecording
import com.cyremex.callvault.data.recordings.RecordingsRepository

/**
 * The one place a person's name is turned into text the UI can render.
 *
 * Every label is wrapped with [BidiText.isolate], so a right-to-left contact name or a phone
 * number renders with its own text direction.
 */
object RecordingLabel {
    /**
     * Prefers the contact name, then the number, then an import's original name, then the display name. A null item yields null
     * rather than a label, which lets forDisplayName fall back to forName.
     */
    fun of(item: RecordingsRepository.RecordingItem?): String? = item?.let {
        BidiText.isolate(it.contactName ?: it.number ?: ImportedRecording.labelOf(it.displayName) ?: it.displayName)
    }

    /**
     * The label for the recording with the given display name; falls back to [forName] when no
     * recording in [recordings] has that name.
     */
    fun forDisplayName(recordings: List<RecordingsRepository.RecordingItem>, displayName: String): String =
        of(recordings.firstOrNull { it.displayName == displayName })
            ?: forName(displayName)

    /**
     * Labels a **name** rather than an item — for callers that only hold a `displayName`.
     */
    fun forName(displayName: String): String =
        BidiText.isolate(ImportedRecording.labelOf(displayName) ?: displayName)
}
