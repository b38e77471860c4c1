package com.cyremex.callvault.services.recording

/** Which recovery path is being attempted. */
enum class RecoveryStep {
    /**
     * Each constant names a single path; which one runs is decided outside this enum.
     */
    CONNECT,

    RESTORE_WIRELESS_DEBUGGING,

    REBUILD_CONNECTION,
}
