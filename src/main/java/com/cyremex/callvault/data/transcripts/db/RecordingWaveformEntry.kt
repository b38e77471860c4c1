package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// Waveform peaks cached per recording.
@Entity(tableName = "recording_waveforms")
data class RecordingWaveformEntry(
    @PrimaryKey val displayName: String,
    val peaks: String,
    val updatedAt: Long = 0
)
