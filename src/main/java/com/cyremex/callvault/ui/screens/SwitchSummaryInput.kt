/*
 * Bundles two flags, on and available, into one immutable value that is compared by content.
 */
package com.cyremex.callvault.ui.screens

data class SwitchSummaryInput(
    val isOn: Boolean,
    val isAvailable: Boolean,
)
