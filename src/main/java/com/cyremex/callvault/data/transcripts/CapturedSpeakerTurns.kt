package com.cyremex.callvault.data.transcripts

/**
 * Hand-off latch for encoded speaker turns captured during a call.
 *
 * Empty string means "no turns available".
 */
object CapturedSpeakerTurns {
    @Volatile private var pending: String = ""

    fun clear() { pending = "" }
    /**
     * Overwrites any turns not yet taken, so only the latest publish is kept.
     */
    fun publish(encoded: String) { pending = encoded }

    /** Synchronously read + clear. Returns empty string if nothing
     *  was published. */
    fun takeIfPresent(): String {
        val v = pending
        pending = ""
        return v
    }
}
