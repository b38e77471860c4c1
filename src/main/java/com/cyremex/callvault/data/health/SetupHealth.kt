package com.cyremex.callvault.data.health

/** The setup-health verdict shown on Home, from the latest thing that is known. */
sealed interface SetupHealth {
    /** No call has been captured and checked yet. */
    data object Unverified : SetupHealth

    /** The last call was captured fine with the current setup. */
    data class Verified(val atMillis: Long) : SetupHealth

    /** A call was captured fine, but the recording settings have changed since. */
    data object SetupChanged : SetupHealth

    /** The last capture failed its check. */
    data class Failed(val reason: FailureReason, val atMillis: Long, val label: String?) : SetupHealth

    /** The call log has a call that no capture accounts for. */
    data class CallNotRecorded(val startedAt: Long, val label: String?) : SetupHealth
}
