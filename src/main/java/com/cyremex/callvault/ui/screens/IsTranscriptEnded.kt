package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.TranscriptStatus

/** True once transcription has finished, successfully or not. */
private fun isTranscriptEnded(status: TranscriptStatus): Boolean =
    status == TranscriptStatus.DONE ||
        status == TranscriptStatus.FAILED
