package com.cyremex.callvault.ui.screens

/** Labels for the generic speaker names. */
data class LibrarySpeakerLabels(val you: String, val sideA: String, val sideB: String)
