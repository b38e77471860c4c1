package com.cyremex.callvault.data.recordings.db

/**
 * Which copies exist for one recording: the URIs of its local and its Drive copy, each null
 * when that copy is absent.
 */
data class RecordingCopies(
    val displayName: String,
    val localUri: String?,
    val driveUri: String?,
)
