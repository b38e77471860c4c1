package com.cyremex.callvault.ui.common

import com.cyremex.callvault.summary.CallSummary
import com.cyremex.callvault.summary.SummaryBlocker

/**
 * The Summarize card's states.
 */
sealed interface SummaryCardState {
    /** Summarization is offered. */
    data object Offered : SummaryCardState

    /** Why summarization can't run on this recording. */
    data class Blocked(val reason: SummaryBlocker) : SummaryCardState

    /** The model is working; [percent] is the last reported progress. */
    data class Running(val percent: Int) : SummaryCardState

    /** Generation failed. */
    data object Failed : SummaryCardState

    /** A summary has been produced. */
    data class Ready(val summary: CallSummary) : SummaryCardState
}
