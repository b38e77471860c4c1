package com.cyremex.callvault.services.recording

/**
 * What to do with an in-flight hold as it ages.
 *
 * Pure on purpose: the answer state, the elapsed time and whether ringing has
 * been seen are all passed in.
 */
object VoipAnswerHold {
    /** The longest a call is held, whatever else is known. */
    const val MAX_HOLD_MS = 120_000L

    /** How often the hold is checked again. */
    const val POLL_MS = 500L

    /** How long an answer of -2 keeps the hold before it is released. */
    const val NOTIFICATION_GRACE_MS = 5_000L

    /**
     * Should the hold keep running?
     *
     * Past [MAX_HOLD_MS] it is always released. An answer of 1 releases; a
     * call seen ringing or an answer of 0 holds; an answer of -2 holds only
     * within [NOTIFICATION_GRACE_MS]; anything else releases.
     */
    fun decide(
        answered: Int?,
        elapsedMs: Long,
        seenRinging: Boolean,
    ): Decision {
        // The cap is checked first, so no answer or ringing keeps a hold past two minutes.
        if (elapsedMs >= MAX_HOLD_MS) return Decision.RELEASE

        // Checked before seenRinging, so an answer of 1 releases even a ringing call.
        if (answered == 1) return Decision.RELEASE

        if (seenRinging) return Decision.HOLD

        if (answered == 0) return Decision.HOLD

        // E.g. -2 at 4_999 ms holds, at 5_000 ms releases. null and any other value fall through
        // to release.
        if (answered == -2 && elapsedMs < NOTIFICATION_GRACE_MS) return Decision.HOLD

        return Decision.RELEASE
    }

    enum class Decision { HOLD, RELEASE }
}
