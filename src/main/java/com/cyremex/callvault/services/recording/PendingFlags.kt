package com.cyremex.callvault.services.recording

/**
 * In-process list of flag offsets (in milliseconds) collected for the
 * current call.
 *
 * Lifecycle: [beginCall] clears any stale offsets, [drain] returns the
 * collected offsets and empties the list.
 */
object PendingFlags {
    private val offsetsMs = mutableListOf<Long>()

    @Synchronized
    fun beginCall() {
        offsetsMs.clear()
    }

    @Synchronized
    fun add(offsetMs: Long) {
        offsetsMs += offsetMs
    }

    @Synchronized
    fun count(): Int = offsetsMs.size

    @Synchronized
    fun drain(): List<Long> = offsetsMs.toList().also { offsetsMs.clear() }
}
