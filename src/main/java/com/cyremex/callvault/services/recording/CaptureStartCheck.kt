package com.cyremex.callvault.services.recording

/**
 * Decides whether a recording that should have started is worth reporting, from the
 * daemon's reachability, its recording state and whether a stop was requested.
 */
object CaptureStartCheck {

    enum class Verdict(val isReportable: Boolean) {
        /** The daemon reports a recording in progress. */
        STARTED(isReportable = false),

        /** The daemon is reachable, not recording, and nothing stopped it. */
        NEVER_STARTED(isReportable = true),

        /** A stop was requested: nothing to diagnose. */
        STOPPED(isReportable = false),

        /** The daemon could not be reached, so the recording state is unknown. */
        UNKNOWN(isReportable = false),
    }

    /**
     * Order matters: a requested stop wins even when the daemon is unreachable, and isRecording is
     * only trusted once the daemon was reached.
     */
    fun verdict(daemonReachable: Boolean, isRecording: Boolean, stopRequested: Boolean): Verdict = when {
        stopRequested -> Verdict.STOPPED
        !daemonReachable -> Verdict.UNKNOWN
        isRecording -> Verdict.STARTED
        else -> Verdict.NEVER_STARTED
    }
}
