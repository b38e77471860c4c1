package com.cyremex.callvault.services.recording

import com.cyremex.callvault.data.PrivilegedMode

/**
 * Decides whether a platform-call handoff can be used for a call.
 *
 * It is usable only when the user has enabled it, the source supports it, and
 * the app does not get paused by the handoff. The privileged mode does not
 * affect the result.
 */
object HandoffPolicy {

    fun isUsable(
        enabled: Boolean,
        sourceSupported: Boolean,
        mode: PrivilegedMode,
        appGetsPaused: Boolean = false,
    ): Boolean {
        // Callers that omit appGetsPaused get true whenever the handoff is enabled and the source
        // supports it.
        if (!enabled || !sourceSupported) return false
        return !appGetsPaused
    }
}
