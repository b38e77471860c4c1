package com.cyremex.callvault.ui.navigation

/**
 * The "open this transcript" request handed to the app through its
 * activity intent. The extra carries the recording's file **name**, the
 * key the transcript is resolved by.
 */
internal object OpenTranscriptRequest {
    /** The String extra on the launching intent carrying the file name. */
    const val EXTRA = "com.cyremex.callvault.extra.OPEN_TRANSCRIPT"

    /**
     * Reads the requested file name, or null when none was supplied, it is
     * blank, or [relaunchedFromHistory] — an intent relaunched from the
     * Recents screen keeps its extras but is not a notification tap.
     */
    fun fromIntentExtra(
        name: String?,
        relaunchedFromHistory: Boolean,
    ): String? {
        // Checked before the name, so resuming from Recents never reopens the transcript.
        if (relaunchedFromHistory) return null
        // Blank or whitespace-only names count as absent, and other names are returned untrimmed
        // as the lookup key.
        return name?.takeIf(String::isNotBlank)
    }
}
