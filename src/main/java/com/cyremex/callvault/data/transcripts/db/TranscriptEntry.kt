package com.cyremex.callvault.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One transcript job or result per recording, keyed by display name. [modelId] and [language]
 * say what produced a finished transcript; [errorMessage] says why a failed one stopped.
 */
@Entity(tableName = "transcripts")
data class TranscriptEntry(
    @PrimaryKey val displayName: String,
    val state: TranscriptState,
    val modelId: String? = null,
    val language: String? = null,
    val updatedAt: Long,
    val errorMessage: String? = null,
)
