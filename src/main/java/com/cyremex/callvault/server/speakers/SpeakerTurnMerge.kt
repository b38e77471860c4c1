package com.cyremex.callvault.server.speakers

/**
 * Stitches several decoded PCM chunks' own local [SpeakerTurnDetector]
 * output back into a single recording-level timeline.
 */
object SpeakerTurnMerge {

    /**
     * Sorts [chunks] by their `first` (chunk start time, ms since the
     * recording's own start), translates each chunk's local turn times onto
     * a single timeline, and drops any turn that would not change the
     * channel from the last kept one, or that does not come strictly after
     * the last kept turn.
     */
    fun stitch(chunks: List<Pair<Long, List<SpeakerTurn>>>): List<SpeakerTurn> {
        val merged = mutableListOf<SpeakerTurn>()
        // sortedBy is stable, so chunks with equal start times keep their arrival order.
        for ((chunkStartMs, localTurns) in chunks.sortedBy { it.first }) {
            for (turn in localTurns) {
                val absolute = chunkStartMs + turn.startMs
                val lastSameTimeOrSameChannel = merged.lastOrNull()
                // Given a last kept (1000, A), a turn at 1000 is dropped. So is (1500, A). Later
                // turns compare against the last kept turn, not the dropped one.
                if (lastSameTimeOrSameChannel != null && (
                        absolute <= lastSameTimeOrSameChannel.startMs ||
                        lastSameTimeOrSameChannel.channel == turn.channel
                    )
                ) continue
                merged.add(SpeakerTurn(startMs = absolute, channel = turn.channel))
            }
        }
        return merged
    }
}
