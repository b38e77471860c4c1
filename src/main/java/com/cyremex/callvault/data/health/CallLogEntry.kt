package com.cyremex.callvault.data.health

/**
 * One system call-log row, reduced to what [CallGapDetector] needs.
 */
data class CallLogEntry(
    val startedAt: Long,
    val durationSeconds: Long,
    val isIncoming: Boolean,
    val label: String?,
)
