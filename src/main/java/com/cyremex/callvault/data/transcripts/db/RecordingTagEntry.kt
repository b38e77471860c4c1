package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// Tag stored per recording
@Entity(tableName = "recording_tags")
data class RecordingTagEntry(
    @PrimaryKey val displayName: String,
    val tag: String
)
