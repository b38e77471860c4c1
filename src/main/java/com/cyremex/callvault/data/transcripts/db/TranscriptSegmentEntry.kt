package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One timed line of a transcript. [speaker] is the channel key of whoever said it, or null when
 * speakers were not told apart.
 */
@Entity(tableName = "transcript_segments", indices = [Index("displayName")])
data class TranscriptSegmentEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val displayName: String,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val speaker: String?,
)
