package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.cyremex.callvault.data.transcripts.TranscriptStatus
import kotlinx.coroutines.flow.first

/**
 * Suspends until the observed status satisfies the started predicate, then returns that status.
 */
internal suspend fun awaitStarted(statusNow: State<TranscriptStatus>): TranscriptStatus =
    snapshotFlow { statusNow.value }
        .first(startedPredicate())
