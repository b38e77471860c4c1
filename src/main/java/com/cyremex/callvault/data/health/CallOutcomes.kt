package com.cyremex.callvault.data.health

/**
 * Turns a finished capture into a [CallOutcome]. Checks run in order;
 * a null [farPartyHeard] skips the one-sided check.
 */
object CallOutcomes {
    // Captures smaller than this are treated as holding no audio.
    private const val MIN_PLAUSIBLE_BYTES = 1024L

    fun of(
        sizeBytes: Long,
        daemonDied: Boolean,
        farPartyHeard: Boolean?,
    ): CallOutcome =
        when {
            // Order matters: a dead daemon outranks size checks, and zero bytes reports
            // EMPTY_FILE, not NO_AUDIO.
            daemonDied -> CallOutcome.Failed(FailureReason.DAEMON_DIED)
            sizeBytes <= 0L -> CallOutcome.Failed(FailureReason.EMPTY_FILE)
            sizeBytes < MIN_PLAUSIBLE_BYTES -> CallOutcome.Failed(FailureReason.NO_AUDIO)
            // Only an explicit false fails; null passes.
            farPartyHeard == false -> CallOutcome.Failed(FailureReason.ONE_SIDED)
            else -> CallOutcome.Verified
        }
}
