package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.transcripts.TranscriptStatus

/** A job is under way (or finished). */
internal fun isTranscriptStarted(status: TranscriptStatus): Boolean =
    status == TranscriptStatus.QUEUED ||
        status == TranscriptStatus.RUNNING ||
        status == TranscriptStatus.DONE
