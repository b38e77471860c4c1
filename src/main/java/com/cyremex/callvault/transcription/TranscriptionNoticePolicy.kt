package com.cyremex.callvault.transcription

/**
 * Whether a transcription run deserves a notification.
 *
 * Automatic runs always get one. A run the user requested gets one only when it is predicted to take
 * long, or when no prediction is available.
 */
object TranscriptionNoticePolicy {

    /** A predicted user-requested run shorter than this stays silent. */
    const val LONG_RUN_MS = 8L * 60L * 1000L

    /**
     * [userRequested] is what makes the threshold apply at all: automatic runs always show a notification.
     */
    fun showsNotification(userRequested: Boolean, estimatedMs: Long): Boolean =
        if (!userRequested) true else estimatedMs <= 0L || estimatedMs >= LONG_RUN_MS
}
