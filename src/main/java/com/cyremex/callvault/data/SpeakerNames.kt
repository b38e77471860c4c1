package com.cyremex.callvault.data

/**
 * Turns a transcript segment's speaker channel key ("A" or "B") into the name shown beside it.
 *
 * With a trusted [map] the near channel reads as [you] and the other as [otherParty]; while the
 * map is [ChannelMap.UNKNOWN] the channels are only told apart, as [sideA] and [sideB].
 */
class SpeakerNames(
    private val map: ChannelMap,
    private val you: String,
    private val otherParty: String,
    private val sideA: String,
    private val sideB: String,
) {
    /** The display name for [speaker], or null when the segment has no (known) speaker. */
    fun of(speaker: String?): String? {
        if (speaker != CHANNEL_A && speaker != CHANNEL_B) return null
        val near = map.nearChannelKey()
        return when {
            near != null -> if (speaker == near) you else otherParty
            speaker == CHANNEL_A -> sideA
            else -> sideB
        }
    }

    private companion object {
        const val CHANNEL_A = "A"
        const val CHANNEL_B = "B"
    }
}
