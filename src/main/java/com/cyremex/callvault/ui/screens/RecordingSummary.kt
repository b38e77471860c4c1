/*
 * Declares five named recording summary states, with no fields or behavior.
 */
package com.cyremex.callvault.ui.screens

enum class RecordingSummary {
    OFF,
    BOTH,
    INCOMING_ONLY,
    OUTGOING_ONLY,
    MANUAL_ONLY,
}
