package com.cyremex.callvault.transcription

/**
 * Decides whether a running decode pass has stalled, judged by how long it has gone without progress.
 *
 * Pure: the clock is supplied by the caller.
 */
object DecodeStall {

    /** No progress for longer than this means a pass is treated as stalled. */
    const val LIMIT_MS = 120_000L

    /** What the caller should do with a pass that has just reported progress. */
    sealed interface Verdict {
        /** Keep decoding. [lastProgressMs] is the value the caller should carry into its next call. */
        data class Continue(val lastProgressMs: Long) : Verdict

        /** [idleMs] have passed since the last progress, more than the limit allows. Stop. */
        data class Stalled(val idleMs: Long) : Verdict

        /** The pass reached the end and is not judged as stalled. */
        data object Finished : Verdict
    }

    /**
     * Folds one progress report into the verdict.
     *
     * @param lastProgressMs when progress was last made (or the clock at pass start, if none has been yet)
     * @param nowMs what the caller's clock reads now. Injected, never read from the system.
     * @param madeProgress whether this report followed any progress; only then is [nowMs] carried forward.
     * @param reachedEnd the pass is done and must not be judged as stalled, however long its tail ran.
     * @param limitMs how long without progress is tolerated.
     */
    fun next(
        lastProgressMs: Long,
        nowMs: Long,
        madeProgress: Boolean,
        reachedEnd: Boolean,
        limitMs: Long = LIMIT_MS
    ): Verdict {
        // This is checked before the idle time, so a finished pass is never reported as stalled,
        // however long it went without progress.
        if (reachedEnd) return Verdict.Finished
        // Progress resets the idle clock to nowMs.
        if (madeProgress) return Verdict.Continue(nowMs)
        val idle = nowMs - lastProgressMs
        // The comparison is strict. With the last progress at 10,000, a report at 130,000 (idle
        // exactly 120,000) continues, while one at 130,001 stalls.
        if (idle > limitMs) return Verdict.Stalled(idleMs = idle)
        // The old timestamp is carried forward so idle time keeps accumulating across reports
        // without progress.
        return Verdict.Continue(lastProgressMs)
    }
}
