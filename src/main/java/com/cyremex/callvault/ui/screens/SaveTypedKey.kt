package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.MutableState

import com.cyremex.callvault.transcription.cloud.CloudKeyStore
import com.cyremex.callvault.transcription.cloud.TranscriptionService
import com.cyremex.callvault.utils.AppLogger

/**
 * Stores the typed key for the service and, once stored, marks it as the saved key.
 */
private class SaveTypedKey(
    private val keyStore: CloudKeyStore,
    private val service: TranscriptionService,
    private val typed: String,
    private val savedKeyState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // A failed save is logged instead of thrown; the saved key then stays as it was.
        val saved = runCatching { keyStore.set(service, typed) }
        // The shown saved key changes only after the store call returns without throwing.
        if (saved.isSuccess) savedKeyState.value = typed
        // Only the exception's class name is logged, so the key text stays out of the log.
        saved.exceptionOrNull()?.let { e ->
            AppLogger.w("CV:CloudSettings", "Could not save the key (${e.javaClass.simpleName})")
        }
    }
}
