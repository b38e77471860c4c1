package com.cyremex.callvault.data.clips

/**
 * One stretch of a transcript, timestamped so that the lines falling inside a
 * clip can be read back under it, with its speaker when known.
 */
data class ClipLine(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val speaker: String? = null,
)
