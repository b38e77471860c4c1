package com.cyremex.callvault.ui.screens

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.cyremex.callvault.data.clips.ClipLine
import kotlinx.coroutines.flow.first

/** Suspends until the clip's transcript lines are non-empty and returns them. */
private suspend fun awaitFirstLines(linesNow: State<List<ClipLine>>): List<ClipLine> =
    snapshotFlow { linesNow.value }.first { hasClipLines(it) }
