package com.cyremex.callvault.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.transcripts.export.ExportLabels

/**
 * Resolves every export label from string resources, so the exported text is localised just like
 * the on-screen text.
 *
 * Must be called in a composable; it reads `stringResource` once per recomposition.
 */
@Composable
fun rememberExportLabels(): ExportLabels = ExportLabels(
    summaryTitle = stringResource(R.string.summary_card_title),
    playbackNoteTitle = stringResource(R.string.playback_note_title),
    transcriptHeading = stringResource(R.string.export_heading_transcript),
    // Reused from the summary card.
    keyPoints = stringResource(R.string.summary_card_key_points),
    decisions = stringResource(R.string.summary_card_decisions),
    actionItems = stringResource(R.string.summary_card_actions),
    people = stringResource(R.string.summary_card_facts),
    language = stringResource(R.string.transcription_language_label),
    modelLabel = stringResource(R.string.transcription_model_label),
)
