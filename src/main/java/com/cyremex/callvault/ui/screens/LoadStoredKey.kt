package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.TranscriptionService

/**
 * Reads the key stored for the service, or an empty string when none is stored.
 */
private class LoadStoredKey(
    private val keyStore: CloudKeyStore,
    private val service: TranscriptionService,
) {
    /**
     * A missing key reads as an empty string, so callers never see null.
     */
    suspend operator fun invoke(): String = keyStore.get(service).orEmpty()
}
