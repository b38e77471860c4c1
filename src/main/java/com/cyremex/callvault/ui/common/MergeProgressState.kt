package com.cyremex.callvault.ui.common

import com.cyremex.callvault.data.merge.MergePhase

/** A live, user-visible snapshot of a merge/un-merge in progress. */
data class MergeProgressState(
    val isUnMerge: Boolean,
    val current: Int,
    val total: Int,
    val finished: Boolean = false,
    val detail: String = "",
    // Which phase is running, so views can spot busy blocks (DOWNLOADING / DELETING_TEMP)
    // and surface a friendlier reason than the bare error detail.
    val phase: MergePhase? = null,
) {
    // True only while an unfinished merge is in one of these two phases.
    val isBusyPhase: Boolean
        get() = !finished && (phase == MergePhase.DOWNLOADING || phase == MergePhase.DELETING_TEMP)
}
