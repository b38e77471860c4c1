package com.cyremex.callvault.transcription

/**
 * The run-scoped state [TranscriptionProgress] needs: which recording this is, when it
 * started, what it was predicted to take, and what was last shown — plus the rule that only a
 * genuinely new recording resets any of it.
 *
 * Clock values are passed in as parameters so the reset rule is testable without a real timer.
 */
class TranscriptionProgressTracker {
    private var current: String? = null
    private var startedAtMs: Long = 0L
    private var estimatedMs: Long = 0L
    private var shown: Int = 0

    /**
     * Record the recording being transcribed. Re-observation of the same one must not reset it, or the
     * figure would snap to zero unprompted.
     */
    fun startRecording(displayName: String, estimatedMs: Long, nowMs: Long) {
        // The same name with a different estimate still keeps the original start time and
        // estimate.
        if (current == displayName) return
        current = displayName
        startedAtMs = nowMs
        this.estimatedMs = estimatedMs
        shown = 0
    }

    fun percent(reportedPercent: Int, nowMs: Long): Int {
        // Before any recording is started this returns 0 and leaves shown untouched.
        if (current == null) return 0
        // Feeding shown back in keeps the figure from ever dropping within one recording.
        shown = TranscriptionProgress.display(reportedPercent, nowMs - startedAtMs, estimatedMs, shown)
        return shown
    }
}
