package com.cyremex.callvault.services.recording

/**
 * The ring-dip special case: an end signal that arrives while a young call's voice player was never seen may be a
 * transient dip during ringing rather than a real end, so it is held longer before the call is treated as ended.
 */
object VoipRingDipPolicy {

    /** How long an end signal for a ring-dip is held before the call is treated as ended. */
    const val WAIT_FOR_RETURN_MS = 30_000L

    /** End-signal debounce for normal calls. */
    const val NORMAL_END_DEBOUNCE_MS = 1_500L

    /** Only calls younger than this can be a ring-dip. */
    const val YOUNG_CALL_MS = 15_000L

    /** True when no voice player was ever seen and the call is younger than [YOUNG_CALL_MS]. */
    fun isRingDip(callAgeMs: Long, voicePlayerEverSeen: Boolean): Boolean =
        !voicePlayerEverSeen && callAgeMs < YOUNG_CALL_MS

    /** How long an end signal is held before the call is trusted to have really ended. */
    fun endDelayMs(callAgeMs: Long, voicePlayerEverSeen: Boolean): Long =
        if (isRingDip(callAgeMs, voicePlayerEverSeen)) WAIT_FOR_RETURN_MS else NORMAL_END_DEBOUNCE_MS

    /** True when the end was deferred and no voice player was ever seen, i.e. the call never connected. */
    fun neverConnected(endWasDeferred: Boolean, voicePlayerEverSeen: Boolean): Boolean =
        endWasDeferred && !voicePlayerEverSeen
}
