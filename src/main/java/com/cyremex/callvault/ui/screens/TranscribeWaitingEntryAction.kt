/*
 * Binds a fixed display name to a transcribe callback as a no-argument action.
 */
package com.cyremex.callvault.ui.screens

internal class TranscribeWaitingEntryAction(
    private val onTranscribe: (String) -> Unit,
    private val displayName: String,
) : () -> Unit {
    override operator fun invoke() {
        onTranscribe(displayName)
    }
}
