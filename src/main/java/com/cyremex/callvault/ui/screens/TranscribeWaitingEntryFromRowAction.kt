/*
 * Binds a fixed display name to a transcribe callback; invoking calls it with that name.
 */
package com.cyremex.callvault.ui.screens

internal class TranscribeWaitingEntryFromRowAction(
    private val onTranscribe: (String) -> Unit,
    private val displayName: String,
) : () -> Unit {
    override operator fun invoke() {
        onTranscribe(displayName)
    }
}
