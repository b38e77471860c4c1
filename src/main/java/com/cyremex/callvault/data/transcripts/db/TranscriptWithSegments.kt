package com.cyremex.callvault.data.transcripts.db

import androidx.room.Embedded
import androidx.room.Relation

/** A transcript row with all of its segments. */
data class TranscriptWithSegments(
    @Embedded val transcript: TranscriptEntry,
    @Relation(parentColumn = "displayName", entityColumn = "displayName")
    val segments: List<TranscriptSegmentEntry>,
)
