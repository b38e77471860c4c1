package com.cyremex.callvault.data.health

/** What one [CallGapDetector.sweep] found, and how far the call log has now been read. */
data class SweepResult(
    val gaps: List<CallGap>,
    val newWatermark: Long,
)
