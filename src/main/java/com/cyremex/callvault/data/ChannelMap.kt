package com.cyremex.callvault.data

/**
 * The channel map answers, for a two-channel speaker timeline with no
 * explicit direction, *which channel is the remote (far) party and which is
 * the local (near) party?*
 *
 * The two channel labels A and B are arbitrary cluster labels with no
 * inherent meaning. The map starts [UNKNOWN]; [ChannelMapCorroboration]
 * decides when observed maps ([A_IS_FAR] or [B_IS_FAR]) agree enough to be
 * trusted.
 */
public enum class ChannelMap(val key: String) {
  UNKNOWN("unknown"),
  A_IS_FAR("a_far"),
  B_IS_FAR("b_far");

  /**
   * Index 0 is label A and 1 is label B; any other index, and every index under UNKNOWN, is never
   * far.
   */
  public fun isFar(channelIndex: Int): Boolean = when (this) {
    A_IS_FAR -> channelIndex == 0
    B_IS_FAR -> channelIndex == 1
    UNKNOWN -> false
  }

  /** The channel label of the near party, or null while the map is [UNKNOWN]. */
  public fun nearChannelKey(): String? = when (this) {
    A_IS_FAR -> "B"
    B_IS_FAR -> "A"
    UNKNOWN -> null
  }

  public companion object {
    /**
     * Null or unrecognised keys fall back to UNKNOWN instead of throwing.
     */
    public fun fromKey(key: String?): ChannelMap =
      entries.firstOrNull { it.key == key } ?: UNKNOWN
  }
}
