/*
 * One Room row per display name, holding its note text and updatedAt, default zero.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recording_notes")
data class RecordingNoteEntry(
    @PrimaryKey val displayName: String,
    val text: String,
    val updatedAt: Long = 0,
)
