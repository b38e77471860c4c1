/*
 * Pairs a message string resource id with an action that runs only when `apply` is invoked.
 */
package com.cyremex.callvault.ui.screens

internal data class PendingDestructiveChange(
    val messageRes: Int,
    val apply: () -> Unit,
)
