package com.cyremex.callvault.data.health

/**
 * Why a capture failed verification.
 */
enum class FailureReason {
    /**
     * All but CUT_OFF match a branch of CallOutcomes.of.
     */
    EMPTY_FILE, NO_AUDIO, DAEMON_DIED, ONE_SIDED, CUT_OFF,
}
