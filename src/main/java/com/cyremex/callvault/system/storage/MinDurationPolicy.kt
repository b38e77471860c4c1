package com.cyremex.callvault.system.storage

/**
 * Decides whether a recording is too short to keep.
 *
 * 0 keeps everything.
 */
object MinDurationPolicy {

    /**
     * A duration of 0 or less is kept; 4,999 ms with 5 s is discarded.
     */
    fun shouldDiscard(durationMs: Long, minSeconds: Int): Boolean =
        minSeconds > 0 && durationMs > 0 && durationMs < minSeconds * 1_000L

    /** The preset minimum durations, in seconds, that the setting offers. 0 keeps everything. */
    val PRESET_SECONDS = listOf(0, 5, 10, 30, 60)
}
