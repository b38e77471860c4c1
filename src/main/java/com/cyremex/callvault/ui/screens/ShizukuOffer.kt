package com.cyremex.callvault.ui.screens

import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.server.ShizukuStatus

/**
 * What share-a-clip should offer about Shizuku, decided from the live status and the chosen mode.
 */
enum class ShizukuOffer {
    /** Shizuku is running but the chosen mode does not need it. */
    Fork,

    /** Shizuku is not installed or not running. */
    NotRunning,

    /** The chosen mode needs Shizuku, which is running without permission. */
    NeedsPermission,

    /** The chosen mode needs Shizuku, which is running with permission. */
    Active;

    /** Whether Shizuku may be chosen; true only for [Fork]. */
    val canChooseShizuku: Boolean
        get() = this == Fork

    companion object {
        /** Resolves the offer: availability first, then the mode, then the permission. */
        fun from(status: ShizukuStatus, mode: PrivilegedMode): ShizukuOffer = when {
            // Checked first, so a missing or stopped Shizuku yields NotRunning whatever the mode.
            status == ShizukuStatus.NOT_INSTALLED || status == ShizukuStatus.NOT_RUNNING ->
                NotRunning

            // Placed ahead of the permission check, so a running Shizuku gives Fork whether or not
            // permission is granted.
            !mode.needsShizuku -> Fork
            status == ShizukuStatus.NO_PERMISSION -> NeedsPermission
            else -> Active
        }
    }
}
