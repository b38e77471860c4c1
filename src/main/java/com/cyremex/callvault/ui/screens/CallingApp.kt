package com.cyremex.callvault.ui.screens

/** An app's package name together with how it shows up in the UI. */
data class CallingApp(
    val packageName: String,
    val label: String,
)
