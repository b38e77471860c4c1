package com.cyremex.callvault.services.recording

/**
 * Stub policy: recordings that ended before a usable capture, with the far end never heard.
 */
object VoipStubPolicy {

    /** A recording shorter than this, with the far end never heard, counts as a stub. */
    const val TOO_SHORT_TO_JUDGE_MS = 3_000L

    /** True when the far end was never heard and the recorded length is known and under [TOO_SHORT_TO_JUDGE_MS]. */
    fun endedBeforeCapture(recordedMs: Long?, farHeard: Boolean): Boolean =
        !farHeard && recordedMs != null && recordedMs < TOO_SHORT_TO_JUDGE_MS
}
