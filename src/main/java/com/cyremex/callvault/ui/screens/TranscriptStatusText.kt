package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyremex.callvault.R
import com.cyremex.callvault.data.transcripts.TranscriptStatus

/**
 * What an unfinished transcript row says about itself: waiting, how far the run is ([percent],
 * or just "transcribing" before any is known), or failed.
 */
@Composable
internal fun TranscriptStatus.getString(percent: Int): String = when (this) {
    TranscriptStatus.QUEUED, TranscriptStatus.NONE -> stringResource(R.string.home_waiting_transcript)
    TranscriptStatus.RUNNING ->
        if (percent > 0) stringResource(R.string.transcribing_pill_percent, percent) else stringResource(R.string.transcribing_pill_working)
    TranscriptStatus.FAILED -> stringResource(R.string.home_failed_transcript)
    TranscriptStatus.DONE -> stringResource(R.string.transcript_action_open)
}
