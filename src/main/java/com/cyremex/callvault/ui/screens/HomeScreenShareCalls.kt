package com.cyremex.callvault.ui.screens

import android.content.Context
import com.cyremex.callvault.data.share.SharePart
import com.cyremex.callvault.data.share.ShareableCall
import com.cyremex.callvault.data.transcripts.export.ExportLabels

/** Share the picked calls with the ticked parts under the request's subject. */
internal suspend fun shareSelectedCalls(
    context: Context,
    picked: List<ShareableCall>,
    ticks: Set<SharePart>,
    request: CallShareRequest,
    words: ShareWords,
    labels: LibrarySpeakerLabels,
    libraryExportLabels: ExportLabels
) = shareCalls(
    context,
    picked,
    ticks,
    request.subject,
    words,
    labels,
    libraryExportLabels
)
