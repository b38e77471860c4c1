package com.cyremex.callvault.services.recording

/**
 * Decides how the service should answer a start command, before anything is
 * posted.
 */
object RecordingCommandPolicy {

    /**
     * How a start command must be answered before it is handled.
     */
    enum class Handling {
        /** Post the right notice, then handle the command. */
        POST_THEN_HANDLE,

        /** Handle the command without posting first. */
        HANDLE_ONLY,

        /** Nothing to record: end the run quietly. */
        END_ORPHAN
    }

    /**
     * Null and unknown actions are handled only while there is a call; without one the run ends
     * quietly. A stop is always handled, whether or not there is a call.
     */
    fun handling(action: String?, hasCall: Boolean): Handling = when (action) {
        "com.cyremex.callvault.STANDBY",
        "com.cyremex.callvault.START_RECORDING" -> Handling.POST_THEN_HANDLE

        // A manual start only goes ahead when there is a call to record.
        "com.cyremex.callvault.MANUAL_START_RECORDING" ->
            if (hasCall) Handling.POST_THEN_HANDLE else Handling.END_ORPHAN

        "com.cyremex.callvault.STOP_RECORDING" -> Handling.HANDLE_ONLY
        else -> if (hasCall) Handling.HANDLE_ONLY else Handling.END_ORPHAN
    }
}
