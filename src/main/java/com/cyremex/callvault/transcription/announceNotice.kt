package com.cyremex.callvault.transcription

import android.content.Context

/** Posts a run notice with its outcome to the app-wide sink. */
internal suspend fun announceNotice(
    context: Context,
    message: String,
    outcome: TranscriptNotice.Outcome,
) {
    // No catch here: any exception from the notifier reaches the caller.
    TranscriptNotifier.announce(context, message, outcome)
}
