package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.transcription.cloud.CloudEndpoint
import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.CloudTranscriptionClient
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.utils.AppLogger

/**
 * Stores the typed key, then tests it against the endpoint. A test that fails counts as refused.
 */
internal class TestKeyOutcome(
    private val keyStore: CloudKeyStore,
    private val service: TranscriptionService,
    private val typed: String,
    private val endpoint: CloudEndpoint,
) {
    suspend operator fun invoke(): CloudTranscriptionClient.TestOutcome {
        // The typed key is stored before the test; a failed store is ignored.
        runCatching { keyStore.set(service, typed) }
        // Any exception, whether from the network or the client, becomes REFUSED, so callers
        // cannot tell an error from a rejected key.
        return runCatching {
            // The test uses the typed text directly, so it still runs when the store above failed.
            CloudTranscriptionClient().test(endpoint, typed)
        }.onFailure { e ->
            AppLogger.w("CV:CloudSettings", "Key test failed (${e.javaClass.simpleName})")
        }.getOrDefault(CloudTranscriptionClient.TestOutcome.REFUSED)
    }
}
