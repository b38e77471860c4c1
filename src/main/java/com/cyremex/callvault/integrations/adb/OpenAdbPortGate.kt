package com.cyremex.callvault.integrations.adb

/**
 * Re-probe gate for the already-open-adb scan: a candidate list that missed is skipped for
 * [MISS_TTL_MS]. Any hit forgets the miss, and a different candidate list is probed again.
 * Callers pass `now`, so the TTL is unit-testable.
 */
class OpenAdbPortGate {
    private var missedFor: List<Int>? = null
    private var missedAtMs = 0L

    @Synchronized
    fun portsToProbe(candidates: List<Int>, nowMs: Long): List<Int> {
        // List equality depends on order, so the same ports in a different order count as a new
        // list and get probed. Example: a miss recorded at 0 gives an empty result at 599_999, and
        // the list is probed again from 600_000.
        val recentlyMissed = missedFor == candidates && nowMs - missedAtMs < MISS_TTL_MS
        return if (recentlyMissed) emptyList() else candidates
    }

    @Synchronized
    fun recordMiss(candidates: List<Int>, nowMs: Long) {
        missedFor = candidates
        missedAtMs = nowMs
    }

    @Synchronized
    fun recordHit() {
        missedFor = null
    }

    companion object {
        /** How long a missed port set is left alone. */
        const val MISS_TTL_MS = 10 * 60_000L
    }
}
