package com.cyremex.callvault.data.health

import kotlin.math.abs

/**
 * Finds call-log calls newer than the watermark that no observed call end accounts for.
 */
object CallGapDetector {
    private const val TOLERANCE_MILLIS = 90_000L
    private const val MILLIS_PER_SECOND = 1_000L

    // Calls shorter than this are never flagged.
    private const val MIN_ANSWERED_SECONDS = 5L

    fun sweep(
        entries: List<CallLogEntry>,
        observedCallEnds: List<Long>,
        autoRecordIncoming: Boolean,
        autoRecordOutgoing: Boolean,
        watermark: Long,
        ringCapacity: Int,
        windowStart: Long,
    ): SweepResult {
        // The watermark never moves backwards, and it advances even when the sweep exits early or
        // flags nothing.
        val newWatermark = entries.maxOfOrNull { it.startedAt }?.coerceAtLeast(watermark) ?: watermark
        // Once the ring is full, its oldest end bounds the window, since older calls
        // may have scrolled off. Until then, [windowStart] bounds it, and without one
        // nothing is flagged.
        val ringOldest =
            observedCallEnds.minOrNull()?.takeIf { observedCallEnds.size >= ringCapacity }
                ?: if (windowStart > 0) {
                    windowStart
                } else {
                    return SweepResult(emptyList(), newWatermark)
                }
        val gaps =
            entries
                .filter { it.startedAt > watermark }
                .filter { it.startedAt >= ringOldest }
                .filter { it.durationSeconds >= MIN_ANSWERED_SECONDS }
                .filter { if (it.isIncoming) autoRecordIncoming else autoRecordOutgoing }
                .filter { entry ->
                    val end = entry.startedAt + entry.durationSeconds * MILLIS_PER_SECOND
                    // Ends match within ±90 s. A 60 s call starting at t ends at t + 60000, so any
                    // observed end from t - 30000 to t + 150000 accounts for it.
                    observedCallEnds.none { abs(it - end) <= TOLERANCE_MILLIS }
                }.map { CallGap(it.startedAt, it.label) }
        return SweepResult(gaps, newWatermark)
    }
}
