package com.cyremex.callvault.integrations.adb

/**
 * Keeps a failed port scan from being repeated within the same pairing session.
 *
 * After [recordFailure], the same session may not scan again until
 * [retryAfterMs] has passed. A different session, or [reset], clears the
 * recorded failure.
 */
internal class ConnectPortScanGate(
    private val retryAfterMs: Long = DEFAULT_RETRY_AFTER_MS,
) {
    private var failedSession: String? = null
    private var failedAtMs: Long = 0L
    private var skipLogged = false

    /**
     * Whether [session] may scan now.
     *
     * A failure for a different session, or one at least [retryAfterMs] old, is
     * forgotten here.
     */
    @Synchronized
    fun mayScan(session: String, nowMs: Long): Boolean {
        // With no recorded failure, scanning is always allowed.
        val failed = failedSession ?: return true
        // Only one session's failure is remembered; with the 30-minute default, a failure at 0
        // allows a rescan from nowMs 1,800,000.
        if (failed != session || nowMs - failedAtMs >= retryAfterMs) {
            clear()
            return true
        }
        return false
    }

    /** Records an empty scan for [session] at [nowMs]. */
    @Synchronized
    fun recordFailure(session: String, nowMs: Long) {
        failedSession = session
        failedAtMs = nowMs
        // A new failure re-arms the one-time skip log.
        skipLogged = false
    }

    /** Forgets any recorded failure. */
    @Synchronized
    fun reset() = clear()

    /** Whether this skip should be logged — true only once per recorded failure. */
    @Synchronized
    fun shouldLogSkip(): Boolean {
        if (skipLogged) return false
        skipLogged = true
        return true
    }

    private fun clear() {
        failedSession = null
        failedAtMs = 0L
        skipLogged = false
    }

    companion object {
        /** Default time before a failed session may scan again: 30 minutes. */
        const val DEFAULT_RETRY_AFTER_MS = 30 * 60 * 1000L
    }
}
