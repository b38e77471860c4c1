package com.cyremex.callvault.transcription

/**
 * The one recording a pipeline is holding right now — not every recording in the queue.
 */
object TranscriptionInFlight {
    @Volatile
    private var current: String? = null

    /** The recording being transcribed right now, or null when nothing is active. */
    val displayName: String? get() = current

    /**
     * Replaces any earlier claim without checking it.
     */
    @Synchronized
    fun claim(displayName: String) { current = displayName }

    /**
     * Drop [displayName] — and only it. A pipeline finishing late must not clear a recording a newer run
     * has since claimed.
     */
    @Synchronized
    fun release(displayName: String) {
        if (current == displayName) current = null
    }

    /** Drop the claim unconditionally, whichever recording it was on. */
    fun releaseAll() { current = null }

    fun isAmong(displayNames: Collection<String>): Boolean {
        // One read of the volatile field, so the null check and the lookup see the same value.
        val current = current ?: return false
        return current in displayNames
    }
}
