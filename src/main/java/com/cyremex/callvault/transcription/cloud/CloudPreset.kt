package com.cyremex.callvault.transcription.cloud

/** A cloud service's display name, endpoint, model and key page. */
public data class CloudPreset(
    val displayName: String,
    /** The service's API root. */
    val baseUrl: String,
    val model: String,
    /** Where the owner gets the key. */
    val keyPageUrl: String,
)
