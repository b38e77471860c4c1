package com.cyremex.callvault.services.recording

import android.media.AudioManager

/**
 * Gate for VoIP recording starts while a managed call owns the audio mode, or within a short tail after it ended.
 *
 * While a managed call is active (and for [TAIL_MS] afterwards) a VoIP start is refused, so that a managed call is
 * not recorded as a VoIP call.
 */
object VoipStrayStartPolicy {

    const val TAIL_MS = 3_000L

    /**
     * State carried across mode changes. [active] is set once a managed call has been seen; [managedEndedAt] is the
     * time the managed call was first seen gone, which starts the [TAIL_MS] tail.
     */
    data class Latch(val active: Boolean = false, val managedEndedAt: Long? = null)

    enum class Verdict { START, REFUSE_MANAGED_CALL, REFUSE_CARRIER_EPISODE }

    /**
     * The gate. [managedCall] refuses because a managed call is live now; [latched] refuses because one was seen
     * recently (including its tail).
     */
    fun verdict(latched: Boolean, managedCall: Boolean): Verdict = when {
        // A live managed call is checked first, so it wins over the latch, and afterVerdict then
        // arms the latch.
        managedCall -> Verdict.REFUSE_MANAGED_CALL
        latched -> Verdict.REFUSE_CARRIER_EPISODE
        else -> Verdict.START
    }

    /** A mode change. MODE_IN_COMMUNICATION keeps the latch as it is; any other mode clears it. */
    fun afterMode(latch: Latch, mode: Int): Latch = when {
        // Leaving communication mode ends the episode, so the latch never carries into a later
        // one.
        mode == AudioManager.MODE_IN_COMMUNICATION -> latch
        else -> Latch()
    }

    /** A clock moment. While the latch is active: a live managed call keeps it active with no tail; otherwise the tail
        opens at [nowMs], and the latch clears once [TAIL_MS] have passed since then. */
    fun afterTime(latch: Latch, managedCall: Boolean, nowMs: Long): Latch {
        if (!latch.active) return latch
        // While the managed call is still live, any tail is dropped so that it restarts when the
        // call goes away.
        if (managedCall) return Latch(active = true)
        // This is the first moment the call is seen gone. The tail starts now and the latch stays
        // active.
        if (latch.managedEndedAt == null) return Latch(active = true, managedEndedAt = nowMs)
        // Example: ended at 10_000. At 12_999 it is still latched; at 13_000 it is cleared.
        return if (nowMs - latch.managedEndedAt >= TAIL_MS) Latch() else latch
    }

    /** A verdict refused for a managed call arms the latch; other verdicts leave it unchanged. */
    fun afterVerdict(latch: Latch, verdict: Verdict): Latch = when (verdict) {
        Verdict.REFUSE_MANAGED_CALL -> Latch(active = true)
        Verdict.START, Verdict.REFUSE_CARRIER_EPISODE -> latch
    }

    /** Remaining tail time, never negative. Null when no tail is pending. */
    fun tailRemainingMs(latch: Latch, nowMs: Long): Long? {
        val ended = latch.managedEndedAt ?: return null
        if (!latch.active) return null
        // Example: ended at 10_000 and now is 11_200, giving 1_800. Once past the tail, the result
        // is 0.
        return (TAIL_MS - (nowMs - ended)).coerceAtLeast(0L)
    }
}
