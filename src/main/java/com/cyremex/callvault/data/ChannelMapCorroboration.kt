package com.cyremex.callvault.data

/**
 * Corroborates [ChannelMap] observations before they are trusted.
 *
 * Any single observation (e.g. a single [FirstSpeakerHeuristic] capture)
 * could be a misdiagnosis — the call's opening utterance can genuinely come
 * from the near party. So a channel map is only ever trusted once enough
 * independent observations agree, never from a single observation.
 *
 * This is intentionally conservative: it prefers to return
 * [ChannelMap.UNKNOWN] over silently mislabeling anyone's voice.
 *
 * The agreement threshold is fixed (two observations of the same map) rather
 * than tunable.
 */
public object ChannelMapCorroboration {

  /** How many matching observations are required to trust a map. */
  private const val AGREEMENT_NEEDED = 2

  /**
   * Given a sequence of observations (typically from separate clips), return
   * the trusted channel map, or [ChannelMap.UNKNOWN] if the evidence is too
   * thin or mixed to trust yet. A map is trusted when it was observed at least
   * [AGREEMENT_NEEDED] times and strictly more often than any other map.
   */
  public fun trusted(observations: List<ChannelMap>): ChannelMap {
    // UNKNOWN observations are dropped, so they never count as a vote or as a rival.
    val nonUnknown = observations.filter { it != ChannelMap.UNKNOWN }
    val groups = nonUnknown.groupingBy { it }.eachCount()
    if (groups.isEmpty()) return ChannelMap.UNKNOWN
    // Example: A_IS_FAR twice and B_IS_FAR once trusts A_IS_FAR (2 > 1); two of each ties and
    // stays UNKNOWN.
    val sorted = groups.entries.sortedByDescending { it.value }
    val best = sorted.first()
    val secondCount = sorted.getOrNull(1)?.value ?: 0
    // A lone observation never passes, even with no rival map.
    if (best.value < AGREEMENT_NEEDED || best.value <= secondCount) return ChannelMap.UNKNOWN
    return best.key
  }
}
