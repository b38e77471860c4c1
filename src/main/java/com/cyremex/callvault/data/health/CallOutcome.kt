package com.cyremex.callvault.data.health

/** The gate's verdict: this capture is proven, or it failed a check for a reason. */
sealed interface CallOutcome {
    /**
     * Verified carries no data, so one object serves every call.
     */
    data object Verified : CallOutcome

    data class Failed(
        val reason: FailureReason,
    ) : CallOutcome
}
