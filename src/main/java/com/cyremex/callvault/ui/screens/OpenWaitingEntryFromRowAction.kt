/*
 * Binds a fixed display name to an open callback; invoking calls it with that name.
 */
package com.cyremex.callvault.ui.screens

internal class OpenWaitingEntryFromRowAction(
    private val onOpen: (String) -> Unit,
    private val displayName: String,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(displayName)
    }
}
