package com.cyremex.callvault.data.transcripts.db

/** A transcript that matched a full-text search: its earliest matching segment's start and text. */
data class TranscriptSearchHit(
    val displayName: String,
    val startMs: Long,
    val snippet: String,
)
