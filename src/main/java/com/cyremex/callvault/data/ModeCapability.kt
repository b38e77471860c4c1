package com.cyremex.callvault.data

/**
 * Per-mode capability map. ONE source of truth answering "is feature X
 * available in mode M (and on this Android release)". Pure logic, no Android
 * imports.
 *
 * Capabilities that need privilege beyond Shizuku are unavailable in any mode
 * that needs Shizuku. API floors: 33 (Android 13) for [RESILIENT_RECORDING],
 * 34 (Android 14) for [VOIP_RECORDING].
 */
public enum class ModeCapability {
  CARRIER_RECORDING,
  RESILIENT_RECORDING,
  VOIP_RECORDING,
  SPEAKER_ATTRIBUTION,
  // unavailable in modes that need Shizuku
  OFFLINE_RECORDING,
  WIRELESS_DEBUGGING_CONTROL,
  DAEMON_KEEP_ALIVE,
  SILENT_UPDATE_INSTALL,
  TRANSCRIPTION,
  CLOUD_SYNC;

  /** Whether this capability is available under [mode]. */
  public fun isAvailableIn(mode: PrivilegedMode): Boolean =
    when (this) {
      // These ignore the mode; VOIP and resilient recording are still gated by minSdk.
      VOIP_RECORDING,
      RESILIENT_RECORDING,
      SPEAKER_ATTRIBUTION,
      -> true

      // Unavailable whenever the mode needs Shizuku.
      OFFLINE_RECORDING,
      WIRELESS_DEBUGGING_CONTROL,
      DAEMON_KEEP_ALIVE,
      SILENT_UPDATE_INSTALL,
      -> !mode.needsShizuku

      // Available in every mode, with no API floor.
      CARRIER_RECORDING,
      TRANSCRIPTION,
      CLOUD_SYNC,
      -> true
    }

  /** Min API level (0 when the feature is API-floor-free). */
  public val minSdk: Int
    get() =
      when (this) {
        RESILIENT_RECORDING -> ANDROID_13
        VOIP_RECORDING -> ANDROID_14
        else -> 0
      }

  /** Min Android release name, derivation alongside [minSdk]. */
  public val minAndroidRelease: String
    get() =
      when (minSdk) {
        // Features with no floor have minSdk 0 and get an empty release name.
        ANDROID_13 -> "13"
        ANDROID_14 -> "14"
        else -> ""
      }

  /** Whether this capability is available on [sdk] (API level only). */
  public fun isAvailableOn(sdk: Int): Boolean = sdk >= minSdk

  /** Full gate: mode availability AND API floor. */
  public fun isAvailable(
    mode: PrivilegedMode,
    sdk: Int,
  ): Boolean = isAvailableIn(mode) && isAvailableOn(sdk)

  public companion object {
    // API levels: 33 is Android 13, 34 is Android 14; minAndroidRelease names only these.
    private const val ANDROID_13 = 33
    private const val ANDROID_14 = 34

    /**
     * The capabilities [mode] lacks. Empty iff every capability is available
     * in [mode].
     */
    public fun unavailableIn(mode: PrivilegedMode): Set<ModeCapability> = entries.filterNot { it.isAvailableIn(mode) }.toSet()
  }
}
