package com.cyremex.callvault.ui.common

import java.util.Locale

/** Timestamps of transcript lines and playback positions. */
object TranscriptTimestamp {
    /**
     * [ms] as m:ss, or h:mm:ss from an hour on; for example 65_000 gives "1:05" and 3_725_000
     * gives "1:02:05". Parts of a second are dropped and a negative time shows as 0:00.
     */
    fun format(ms: Int): String {
        val totalSeconds = ms.coerceAtLeast(0) / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
        }
    }
}
