package com.cyremex.callvault.services.recording.handoff

/**
 * Pure decision for the early-end path of a handoff capture: after the drain
 * ends, either rebuild the capture and keep the same stream alive, finalize
 * because a stop was requested, or end the recording.
 */
object HandoffEarlyEnd {

    /** What the engine should do after the drain ended. */
    enum class Outcome(val label: String, val endsRecording: Boolean) {
        /** Capture object replaced mid-call; drain restarts. */
        REBUILD("rebuild", endsRecording = false),
        /** The held capture stop ran; finalize normally. */
        STOP_REQUESTED("stop requested", endsRecording = false),
        /** No rebuild (budget spent, or the drain threw) — the recording ends here. */
        BUDGET_SPENT("no rebuild (budget spent or drain threw)", endsRecording = true),
        /** Rebuilding the capture failed — the recording ends here. */
        REBUILD_FAILED("rebuild failed", endsRecording = true);
    }

    /**
     * Decide the outcome of an exited drain.
     *
     * @param drainThrew the drain ended by exception instead of EOF
     * @param rearms budget-counted rebuilds used so far
     */
    fun decide(
        drainThrew: Boolean,
        rearms: Int,
        maxRearms: Int,
        stopRequested: Boolean,
    ): Outcome = when {
        // A stop request counts only when the drain ended cleanly with budget left. A thrown drain
        // or a spent budget gives BUDGET_SPENT even if a stop was requested. With maxRearms 3,
        // rearms 3 ends the recording, and maxRearms 0 always ends it. REBUILD_FAILED is never
        // returned here.
        !drainThrew && rearms < maxRearms -> if (stopRequested) Outcome.STOP_REQUESTED else Outcome.REBUILD
        else -> Outcome.BUDGET_SPENT
    }

    /**
     * Timeline line describing an early end. [stopAccepted] is the held
     * capture-stop request's acceptance outcome; null when none was held.
     */
    fun timelineLine(
        exitLabel: String,
        outcome: Outcome,
        rearms: Int,
        maxRearms: Int,
        elapsedMs: Long,
        stopAccepted: Boolean?,
    ): String =
        "handoff capture ended early: exit=$exitLabel outcome=${outcome.label} " +
            "rebuilds=$rearms/$maxRearms " +
            "elapsed=${"%.1f".format(elapsedMs / 1000f)}s " +
            "heldTrackStop=${when (stopAccepted) { true -> "accepted"; false -> "refused"; null -> "none held" }}"
}
