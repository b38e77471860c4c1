package com.cyremex.callvault.transcription.model

/**
 * A model file the app can download, import, back up and delete: the transcription models and
 * the summary model. [sha256] and [sizeBytes] pin the file at [url].
 */
interface DownloadableModel {
    val id: String
    val fileName: String
    val url: String
    val sha256: String
    val sizeBytes: Long
}
