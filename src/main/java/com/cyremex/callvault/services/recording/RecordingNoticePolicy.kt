package com.cyremex.callvault.services.recording

/**
 * Decides what to put on screen the moment a recording is prepared for a call.
 */
object RecordingNoticePolicy {

    /**
     * What to do when a recording is opened.
     */
    enum class Opening {
        /** Show that the recording is being prepared. */
        PREPARING,

        /** Nothing to do: just put the notice on screen as it is. */
        AS_IS,

        /** Stand down and end the run. */
        STAND_DOWN
    }

    fun opening(
        isStartRequest: Boolean,
        hasSession: Boolean,
        hasMetadata: Boolean,
        isVoipCall: Boolean
    ): Opening = when {
        // Order matters: only a start request with no session yet and with metadata reaches the
        // VoIP check. A VoIP call that already has a session is left as is.
        !isStartRequest -> Opening.AS_IS
        hasSession -> Opening.AS_IS
        !hasMetadata -> Opening.AS_IS
        isVoipCall -> Opening.STAND_DOWN
        else -> Opening.PREPARING
    }
}
