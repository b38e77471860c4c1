package com.cyremex.callvault.services.recording

/**
 * The decisions behind [AppPauseWatch]: how the gap between two watchdog ticks becomes a
 * pause length, and whether a recent pause should steer a call to the recorder process.
 *
 * A tick gap beyond the tick interval means the process was paused; that gap, minus the
 * interval itself, is the pause length.
 */
object AppPausePolicy {

    /** How often the watchdog samples the clock. */
    const val TICK_MS = 3_000L

    /** A gap of this much beyond the tick interval counts as a pause worth recording. */
    const val MIN_PAUSE_MS = 10_000L

    /** How long (30 days) after a pause calls keep preferring the recorder process. */
    const val REMEMBER_MS = 30L * 24L * 60L * 60L * 1000L

    /**
     * Example: ticks at 1,000 and 17,000 give 17,000 - 1,000 - 3,000 = 13,000 ms, which is
     * reported; a 12,000 ms gap leaves 8,000 ms, below MIN_PAUSE_MS, so the result is 0.
     */
    fun pausedMs(uptimeBefore: Long, uptimeAfter: Long, tickMs: Long = TICK_MS): Long {
        val gap = uptimeAfter - uptimeBefore - tickMs
        return if (gap >= MIN_PAUSE_MS) gap else 0L
    }

    /**
     * Whether a call starting now should be recorded outside the CallVault process.
     *
     * [lastPauseAtMs] is [AppPauseWatch.lastPauseAt]'s timestamp, 0 when nothing is
     * recorded.
     */
    fun preferRecorderCapture(lastPauseAtMs: Long, nowMs: Long): Boolean =
        lastPauseAtMs > 0L && nowMs - lastPauseAtMs in 0L until REMEMBER_MS
}
