/*
 * Records which pieces of one call can be shared, and has answers per SharePart so callers can
 * decide what to offer.
 */
package com.cyremex.callvault.data.share

/** What can be sent out of a call. */
data class ShareableCall(
        val displayName: String,
        val title: String,
        val audioUri: String?,
        val hasTranscript: Boolean,
        val hasSummary: Boolean,
) {
    fun has(part: SharePart): Boolean =
            when (part) {
                // Only a null audioUri rules out the recording; the URI itself is never checked
                // here.
                SharePart.RECORDING -> audioUri != null
                SharePart.TRANSCRIPT -> hasTranscript
                SharePart.SUMMARY -> hasSummary
            }
}
