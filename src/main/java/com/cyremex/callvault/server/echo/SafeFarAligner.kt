package com.cyremex.callvault.server.echo

import java.util.Locale

/**
 * Fail-safe wrapper around [EchoAligner]: the first exception it throws
 * disables alignment for the rest of the call, and the far side is then
 * passed through unchanged.
 */
class SafeFarAligner(
    chunkBytes: Int,
    private val log: (String) -> Unit,
) {
    private val aligner = EchoAligner()
    /**
     * Reused on every call, so a returned result is overwritten by the next align.
     */
    private val out = ByteArray(chunkBytes)
    private var failed = false
    /**
     * Starts at 0, so a delay that stays 0 is never logged.
     */
    private var loggedDelay = 0

    /** Returns the lag-shifted far reference (a reused buffer), or `far` unchanged once alignment has failed. */
    fun align(near: ByteArray, far: ByteArray): ByteArray {
        if (failed) return far
        return try {
            aligner.alignFar(near, far, out)
            if (aligner.appliedDelayFrames != loggedDelay) {
                loggedDelay = aligner.appliedDelayFrames
                log(
                    "VoIP echo: far voice found in the mic %.1f ms late (%s); far side delayed to match"
                        .format(Locale.ROOT, aligner.appliedDelayMs, aligner.lastEstimate)
                )
            }
            out
        } catch (e: Throwable) {
            // Never cleared, so this instance passes far through unchanged from now on.
            failed = true
            log("VoIP echo: aligner failed, far side left as captured for this call: ${e.message}")
            far
        }
    }

}
