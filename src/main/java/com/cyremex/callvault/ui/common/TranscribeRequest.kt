package com.cyremex.callvault.ui.common

/**
 * Data needed to start a transcription once a language has been picked.
 *
 * @param estimateMs estimated audio duration in ms, or null.
 * @param audioMs    decoded audio duration in ms; defaults to 0.
 */
data class TranscribeRequest(
    val displayName: String,
    val estimateMs: Long?,
    val language: String?,
    val audioMs: Long = 0L,
)
