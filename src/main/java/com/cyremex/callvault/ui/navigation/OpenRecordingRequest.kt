package com.cyremex.callvault.ui.navigation

/**
 * The "open this recording" request handed to the app through its
 * activity intent. The extra carries the recording's file **name**.
 */
internal object OpenRecordingRequest {
    /** The String extra on the launching intent carrying the file name. */
    const val EXTRA = "com.cyremex.callvault.extra.OPEN_RECORDING"

    /**
     * Reads the requested file name, or null when none was supplied,
     * it is blank, or [relaunchedFromHistory] — an intent relaunched from
     * the Recents screen keeps its extras but is not a notification tap.
     */
    fun fromIntentExtra(
        name: String?,
        relaunchedFromHistory: Boolean,
    ): String? {
        // Checked before the name, so resuming from Recents never reopens the recording.
        if (relaunchedFromHistory) return null
        // Blank or whitespace-only names count as absent, and other names pass through untrimmed.
        return name?.takeIf(String::isNotBlank)
    }
}
