package com.cyremex.callvault.data.transcripts.export

/**
 * The localised headings of an exported transcript or summary, resolved from string resources
 * by the screen that saves it.
 */
data class ExportLabels(
    val summaryTitle: String,
    val playbackNoteTitle: String,
    val transcriptHeading: String,
    val keyPoints: String,
    val decisions: String,
    val actionItems: String,
    val people: String,
    val language: String,
    val modelLabel: String,
)
