package com.cyremex.callvault.data.health

/**
 * A logged call in an auto-record direction whose end matches none of the
 * observed call ends.
 */
data class CallGap(
    val startedAt: Long,
    val label: String?,
)
