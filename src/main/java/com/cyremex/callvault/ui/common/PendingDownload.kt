package com.cyremex.callvault.ui.common

import com.cyremex.callvault.transcription.model.DownloadNetwork

/**
 * A download that is waiting to be started, with the size text to show for it.
 */
internal data class PendingDownload(
    /** The size to show up front. */
    val sizeText: String,
    /** Runs the download on the chosen network. */
    val start: (DownloadNetwork) -> Unit,
)
