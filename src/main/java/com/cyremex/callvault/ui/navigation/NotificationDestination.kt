package com.cyremex.callvault.ui.navigation

/**
 * A route a notification wants the app to open, read from the launching
 * intent's extras. [None] stands for an intent with no known destination.
 *
 * [requestCode] is the tap intent's PendingIntent request code, distinct
 * per destination.
 */
internal enum class NotificationDestination(
    val key: String,
    val requestCode: Int,
) {
    /**
     * None uses request code 0, and the other codes stay distinct so their PendingIntents don't
     * collide.
     */
    None(key = "none", requestCode = 0),
    Status(key = "status", requestCode = 5001),
    Update(key = "update", requestCode = 5002),
    Pairing(key = "pairing", requestCode = 5003),
    Debug(key = "debug", requestCode = 5004),

    /** Tapping a "transcript ready" notification. */
    Transcript(key = "transcript", requestCode = 5005),

    /** Tapping a "transcription failed" notification. */
    TranscriptFailed(
        key = "transcript_failed",
        requestCode = 5006,
    ),
    ;

    companion object {
        /** The String extra carrying [key] on the launching intent. */
        const val EXTRA = "com.cyremex.callvault.extra.DESTINATION"

        /**
         * Reads the destination behind [key], or [None] when no entry
         * matches. [relaunchedFromHistory] short-circuits to [None]: an
         * intent relaunched from history keeps its extras but is not a
         * notification tap.
         */
        fun fromIntentExtra(
            key: String?,
            relaunchedFromHistory: Boolean,
        ): NotificationDestination {
            // Checked first, so a history relaunch yields None even when the key matches.
            if (relaunchedFromHistory) return None
            // A null or unknown key matches no entry and falls back to None.
            return entries.firstOrNull { it.key == key } ?: None
        }
    }
}
