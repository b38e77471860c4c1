package com.cyremex.callvault.data.merge

/**
 * Progress of one merge.
 */
enum class MergePhase {
    /**
     * The values are listed in the order a merge moves through them.
     */
    DOWNLOADING,
    MERGING,
    DELETING_TEMP,
    COMPLETED,
}
