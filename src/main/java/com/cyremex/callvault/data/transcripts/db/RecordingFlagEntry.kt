package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.Index

/** A flag set [atMs] milliseconds into a recording. */
@Entity(
    tableName = "recording_flags",
    primaryKeys = ["displayName", "atMs"],
    indices = [Index("displayName")],
)
data class RecordingFlagEntry(
    val displayName: String,
    val atMs: Long,
)
