/*
 * Bundles an icon id, text and intent action for one notification action.
 */
package com.cyremex.callvault.services.recording

internal data class NotificationAction(
    val icon: Int,
    val text: String,
    val intentAction: String,
)
