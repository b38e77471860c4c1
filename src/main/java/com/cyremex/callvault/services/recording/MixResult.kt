package com.cyremex.callvault.services.recording

/**
 * The mix layer's verdict on a recording.
 *
 * [appCallMix] tells whether the output is an app call mix.
 *
 * [farHeard] is the downlink-side verdict. Nullable: `null` means
 * "no verdict".
 */
internal data class MixResult(
    val appCallMix: Boolean,
    val farHeard: Boolean?,
) {
    /**
     * The far-end truth for health reporting:
     *
     * - a mixed call with a verdict counts that verdict;
     * - a mixed call without a verdict counts `false`;
     * - a record that is not an app call mix returns `null`.
     */
    val healthFarHeard: Boolean?
        get() = if (appCallMix) farHeard ?: false else null
}
