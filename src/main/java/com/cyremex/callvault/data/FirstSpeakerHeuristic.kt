package com.cyremex.callvault.data

import com.cyremex.callvault.server.speakers.SpeakerChannel
import com.cyremex.callvault.server.speakers.SpeakerTurnCodec

/**
 * The "who speaks first" cold-start heuristic for [ChannelMap] learning.
 *
 * It only *suggests* which side is the far party, by guessing it's whichever
 * side talks first.
 *
 * This type is pure metadata reasoning over [SpeakerTurnCodec]-encoded turns —
 * it never touches Android or a real microphone, so it's testable against a
 * crafted timeline without any device.
 *
 * Known limitation: it cannot read per-channel *amplitude* energy to ask
 * "which side's waveform was louder?". Instead it guesses from turn
 * *ordering* alone — whichever actor's earliest segment begins first. It is a
 * guess, and [ChannelMapCorroboration] requires independent agreement before
 * anything is ever actually trusted.
 */
object FirstSpeakerHeuristic {

  /**
   * Minimum gap (in milliseconds) between the first actor turn's start and the
   * next turn's start for the observation to be considered usable at all —
   * below this, the opening is treated as a simultaneous greeting rather than
   * a genuine "they spoke, then I responded" turn, so ordering is not a
   * trustworthy signal.
   */
  private const val MIN_GREETING_MS = 400L

  /**
   * Returns the guessed [ChannelMap] this call suggests, or
   * [ChannelMap.UNKNOWN] if the call is too ambiguous (empty timeline, no
   * A/B turn, a next turn starting within [MIN_GREETING_MS], or only one
   * channel label present) to form a candidate guess from.
   *
   * Assumed mapping when a guess *is* made: the far (other) party is the one
   * who spoke first, so the far channel is whichever cluster label that
   * speaker has.
   */
  fun observe(encodedTurns: String): ChannelMap {
    val turns = SpeakerTurnCodec.decode(encodedTurns)
    if (turns.isEmpty()) return ChannelMap.UNKNOWN
    // Turns on other channels are skipped; only an A or B turn can anchor the guess.
    val firstActorIndex = turns.indexOfFirst { it.channel == SpeakerChannel.A || it.channel == SpeakerChannel.B }
    if (firstActorIndex < 0) return ChannelMap.UNKNOWN
    val firstStart = turns[firstActorIndex].startMs
    // The next turn may be on any channel, even the same label; with no next turn the gap check is
    // skipped.
    val secondStart = turns.getOrNull(firstActorIndex + 1)?.startMs
    // Example: first actor turn at 1000 ms and next at 1300 ms gives a 300 ms gap, below 400, so
    // UNKNOWN.
    if (secondStart != null && secondStart - firstStart < MIN_GREETING_MS) return ChannelMap.UNKNOWN
    // A call where one cluster never speaks at all still yields a usable
    // guess (their only speaker is, trivially, "first"), so guard against
    // that by requiring both channel labels to exist somewhere.
    val distinctChannels = turns.map { it.channel }.filter { it == SpeakerChannel.A || it == SpeakerChannel.B }.toSet()
    // Both A and B must appear somewhere in the call, not necessarily near the opening.
    if (distinctChannels.size < 2) return ChannelMap.UNKNOWN
    // The label of the earliest A or B turn is taken as the far side.
    return if (turns[firstActorIndex].channel == SpeakerChannel.A) ChannelMap.A_IS_FAR else ChannelMap.B_IS_FAR
  }
}
