package com.cyremex.callvault.integrations.adb

/**
 * What Android reports for the adbd daemon.
 */
enum class AdbdState {
    RUNNING,
    STOPPED,
    UNKNOWN;

    /**
     * Input is trimmed first, so "running\n" still maps to RUNNING. Null gives UNKNOWN.
     */
    companion object {
        /** Android reports exactly "running" or "stopped". Anything else -> UNKNOWN. */
        fun of(value: String?): AdbdState = when (value?.trim()) {
            "running" -> RUNNING
            "stopped" -> STOPPED
            else -> UNKNOWN
        }
    }
}
