package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.transcripts.export.ExportLabels
import com.cyremex.callvault.data.transcripts.export.TranscriptFormat

/** Save one library row in the chosen format. */
internal suspend fun saveTitledLibraryRow(
    context: Context,
    displayName: String,
    libraryTitleOf: (String) -> String,
    format: TranscriptFormat,
    labels: LibrarySpeakerLabels,
    libraryExportLabels: ExportLabels
) = saveLibraryRow(
    context,
    displayName,
    libraryTitleOf(displayName),
    format,
    labels,
    libraryExportLabels
)
