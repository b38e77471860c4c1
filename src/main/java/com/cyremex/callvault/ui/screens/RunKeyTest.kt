/*
 * Runs TestKeyOutcome on the IO dispatcher, which saves the typed key before testing it, then
 * publishes the converted outcome to the shared test state.
 */
package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.MutableState

import com.cyremex.callvault.transcription.cloud.CloudEndpoint
import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.TranscriptionService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tests the key off the main thread and shows what came back.
 */
private class RunKeyTest(
    private val keyStore: CloudKeyStore,
    private val service: TranscriptionService,
    private val typed: String,
    private val endpoint: CloudEndpoint,
    private val testState: MutableState<TestState>,
) {
    suspend operator fun invoke() {
        // Failures inside the test come back as REFUSED rather than thrown, so this call yields an
        // outcome for a failed test too.
        val result = withContext(Dispatchers.IO) { TestKeyOutcome(keyStore, service, typed, endpoint).invoke() }
        // Runs after withContext returns, so the state is written on the caller's dispatcher
        // rather than on IO.
        testState.value = result.toTestState()
    }
}
