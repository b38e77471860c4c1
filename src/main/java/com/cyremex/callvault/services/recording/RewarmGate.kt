package com.cyremex.callvault.services.recording

/**
 * The single-flight gate for the watchdog's re-warm. Kept free of Android -
 * the clock is passed in as plain longs.
 *
 * An attempt that has been in flight for [stuckAfterMs] or longer is treated
 * as wedged, so a re-warm that never reached [leave] cannot hold the gate
 * forever.
 */
class RewarmGate(
    private val stuckAfterMs: Long,
    private val throttleMs: Long,
) {
    private var inFlight = false
    private var startedAtMs = 0L
    private var hasAttempted = false
    private var lastAttemptAtMs = 0L

    /**
     * Claims the gate and returns true, or returns false when another attempt is
     * still running or the last one was less than [throttleMs] ago.
     * [force] bypasses only the throttle - an attempt already in flight is still honoured.
     */
    @Synchronized
    fun tryEnter(
        now: Long,
        force: Boolean,
    ): Boolean {
        // An attempt that has been running longer than stuckAfterMs is wedged,
        // not busy.
        val wedged = inFlight && now - startedAtMs >= stuckAfterMs
        // A wedged attempt falls through and is replaced: the gate is claimed again with a fresh
        // start time.
        if (inFlight && !wedged) return false
        // The first attempt is never throttled, since hasAttempted is still false. E.g. with
        // throttleMs 60_000, an attempt at 10_000 blocks unforced ones until 70_000.
        if (!force && hasAttempted && now - lastAttemptAtMs < throttleMs) return false
        inFlight = true
        startedAtMs = now
        hasAttempted = true
        lastAttemptAtMs = now
        return true
    }

    /** Releases the gate. */
    @Synchronized
    fun leave() {
        // Only inFlight is cleared; the throttle still counts from when the attempt began, not
        // when it ended.
        inFlight = false
    }
}
