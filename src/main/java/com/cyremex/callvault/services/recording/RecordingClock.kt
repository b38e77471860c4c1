/*
 * Tracks audio time as wall-clock time since start minus paused spans, read from an injectable
 * time source. Calls before start are ignored or return null, and a repeated pause keeps the first
 * pause time.
 */
package com.cyremex.callvault.services.recording

class RecordingClock(
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var startedAtMs: Long? = null
    private var pausedAtMs: Long? = null
    private var pausedTotalMs: Long = 0L

    fun start() {
        startedAtMs = now()
        pausedAtMs = null
        pausedTotalMs = 0L
    }

    fun pause() {
        this.startedAtMs ?: return
        if (pausedAtMs != null) return
        pausedAtMs = now()
    }

    fun resume() {
        val pausedAtMs = this.pausedAtMs ?: return
        pausedTotalMs += (now() - pausedAtMs).coerceAtLeast(0L)
        this.pausedAtMs = null
    }

    fun reset() {
        startedAtMs = null
        pausedAtMs = null
        pausedTotalMs = 0L
    }

    fun audioElapsedMs(): Long? {
        val startedAtMs = startedAtMs ?: return null
        // An open pause counts up to now: started at 0, paused 1000 to 1500, now 3000 gives 3000 -
        // 0 - 500 = 2500.
        val pauseDuration = pausedTotalMs + (pausedAtMs?.let { now() - it } ?: 0L)
        return (now() - startedAtMs - pauseDuration).coerceAtLeast(0L)
    }
}
