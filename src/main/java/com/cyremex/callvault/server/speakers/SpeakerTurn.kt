package com.cyremex.callvault.server.speakers

/**
 * A point in time ([startMs], ms since the recording's own start) from
 * which the recording's 2-channel layout read as [channel], until the
 * next turn says otherwise.
 */
data class SpeakerTurn(
    val startMs: Long,
    val channel: SpeakerChannel,
)
