package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.Index

// Tag stored per recording
@Entity(tableName = "recording_tags", primaryKeys = ["displayName", "tag"], indices = [Index("tag")])
data class RecordingTagEntry(
    val displayName: String,
    val tag: String
)
