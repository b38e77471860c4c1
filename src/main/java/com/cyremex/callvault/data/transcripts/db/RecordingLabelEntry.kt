package com.cyremex.callvault.data.transcripts.db

/** A recording's display name paired with its label and optional subtitle. */
data class RecordingLabelEntry(
    val displayName: String,
    val label: String,
    val subtitle: String?,
)
