package com.cyremex.callvault.system.storage

/**
 * Whether a recording already present in the destination folder is a finished copy or a partial of
 * one.
 */
enum class ExistingCopyVerdict {
    COMPLETE,
    /**
     * Some of the recording is there, but not a finished copy.
     */
    PARTIAL
}
