package com.cyremex.callvault.ui.screens

/** Headings and file names used when sharing a transcript and a summary. */
data class ShareWords(
    val transcriptHeading: String,
    val summaryHeading: String,
    val transcriptFile: String,
    val summaryFile: String,
)
