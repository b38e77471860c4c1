package com.cyremex.callvault.system.updates

import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.services.recording.KeepAlivePolicy

/**
 * Post-update recovery.
 *
 * [plan] decides which recovery steps should run after the app has been updated.
 * The grant is healed only outside Shizuku mode when it did not survive the update.
 * The recorder is always ensured, and the Shizuku service is restarted in Shizuku mode.
 * Pure function; the caller executes the steps.
 */
object PostUpdateRecovery {

    data class Plan(
        val healGrant: Boolean,
        val ensureRecorder: Boolean,
        val restartShizukuService: Boolean,
        val restartKeepAlive: Boolean
    )

    /**
     * healGrant and restartShizukuService are never both true. voipEnabled defaults to false and
     * only feeds restartKeepAlive, so callers omitting it get KeepAlivePolicy's non-VoIP answer.
     */
    fun plan(
        mode: PrivilegedMode,
        grantSurvived: Boolean,
        voipEnabled: Boolean = false,
    ): Plan = Plan(
        healGrant = !mode.needsShizuku && !grantSurvived,
        ensureRecorder = true,
        restartShizukuService = mode.needsShizuku,
        restartKeepAlive = KeepAlivePolicy.shouldRun(mode, voipEnabled)
    )
}
