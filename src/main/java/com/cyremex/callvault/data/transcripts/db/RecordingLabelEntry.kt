package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recording's display name paired with its label and optional subtitle. */
@Entity(tableName = "recording_labels")
data class RecordingLabelEntry(
    @PrimaryKey val displayName: String,
    val label: String,
    val subtitle: String?,
)
