package com.cyremex.callvault.integrations.adb

/**
 * Rate limit for warnings a recurring trigger can re-emit: at most one per [intervalMs],
 * counting the ones suppressed in between.
 */
class RepeatedWarning(private val intervalMs: Long) {
    private var lastLoggedAtMs: Long? = null
    private var suppressed = 0

    /** Returns the number suppressed since the last log when a warning may be logged now, else null. */
    @Synchronized
    fun next(nowMs: Long): Int? {
        val last = lastLoggedAtMs
        // Inside the interval a warning is counted instead of logged. Example: with interval 1000
        // and a log at 0, calls at 400 and 900 return null, and a call at 1000 returns 2.
        if (last != null && nowMs - last < intervalMs) {
            suppressed++
            return null
        }
        // The very first call always returns 0.
        val dropped = suppressed
        lastLoggedAtMs = nowMs
        suppressed = 0
        return dropped
    }

    /** Whether [next] would currently suppress: lets callers skip building an expensive message. */
    @Synchronized
    fun isQuiet(nowMs: Long): Boolean {
        val last = lastLoggedAtMs
        return last != null && nowMs - last < intervalMs
    }

    @Synchronized
    fun reset() {
        lastLoggedAtMs = null
        suppressed = 0
    }
}
