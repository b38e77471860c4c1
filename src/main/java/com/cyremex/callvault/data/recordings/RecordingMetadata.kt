package com.cyremex.callvault.data.recordings

import android.content.Context
import com.cyremex.callvault.utils.PhoneNumberManager

/**
 * The live call's number and direction, used to name its recording.
 *
 * [rawPhoneNumber] is what the system handed over; [bestNumber] is that number cleaned of the
 * dialer's decorations, or the raw one when nothing usable is left. [isDialledNumberChecked]
 * says the number was already compared with the call log, so it need not be looked up again.
 */
data class RecordingMetadata(
    val rawPhoneNumber: String?,
    val direction: RecordingDirection,
    val contactName: String? = null,
    val isDialledNumberChecked: Boolean = false,
) {
    val bestNumber: String?
        get() = rawPhoneNumber?.let { PhoneNumberManager.sanitizeOemNumber(it) ?: it.takeIf(String::isNotBlank) }

    companion object {
        /**
         * Adds the contact name of the number when the contacts can be read; the metadata comes
         * back unchanged otherwise.
         */
        fun enrichMetadata(context: Context, metadata: RecordingMetadata): RecordingMetadata {
            if (metadata.contactName != null) return metadata
            val number = metadata.bestNumber ?: return metadata
            val name = RecordingsRepository.lookupContactName(context, number) ?: return metadata
            return metadata.copy(contactName = name)
        }
    }
}
