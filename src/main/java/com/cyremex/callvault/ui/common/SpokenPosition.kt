package com.cyremex.callvault.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/** Debounce window (ms) for announcing a seek jump. */
private const val SeekAnnouncementDebounceMs = 1500L

/**
 * Debounces the playback position for screen readers: rapid seeks
 * settle into a single announced position via [SeekSemantics.spokenPositionAfter],
 * and the actual position is spoken [SeekAnnouncementDebounceMs] after it stops changing.
 */
@Composable
fun rememberSpokenPositionMs(positionMs: Int): Int {
    val spoken = remember { mutableIntStateOf(positionMs) }
    val last = remember { mutableIntStateOf(positionMs) }
    // Each new position cancels the running effect and its pending delay, so the final write only
    // lands once the position holds steady.
    LaunchedEffect(positionMs) {
        // Runs before last is updated so it sees the previous position.
        spoken.intValue = SeekSemantics.spokenPositionAfter(spoken.intValue, last.intValue, positionMs)
        last.intValue = positionMs
        delay(SeekAnnouncementDebounceMs)
        spoken.intValue = positionMs
    }
    return spoken.intValue
}
