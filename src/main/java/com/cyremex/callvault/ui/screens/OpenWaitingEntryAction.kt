/*
 * Binds a fixed display name to an open callback as a no-argument action.
 */
package com.cyremex.callvault.ui.screens

internal class OpenWaitingEntryAction(
    private val onOpen: (String) -> Unit,
    private val displayName: String,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(displayName)
    }
}
