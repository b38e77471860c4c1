/*
 * Chooses which readiness notice to show and maps it to title and text string resources. current
 * reads the privileged mode from AppPreferences. In Shizuku mode it reports only ready, stuck or
 * starting. Otherwise it samples debugging, Wi-Fi, loopback, permission, preference and pairing
 * facts and lets ReadinessNotice.of decide. title and text are plain lookups applied to whatever
 * notice current returns.
 */
package com.cyremex.callvault.services.recording

import android.content.Context
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.PairingLoss
import com.cyremex.callvault.integrations.adb.WifiState

/**
 * Resolves the current [ReadinessNotice] (via [ReadinessNotice.of]) and maps
 * each notice to its notification title and text resources.
 */
object ReadinessNoticeText {

    fun current(context: Context, ready: Boolean): ReadinessNotice {
        val prefs = AppPreferences(context)
        // If the mode can't be read, fall through to sampling the full
        // readiness facts below.
        val noShizuku = runCatching { !prefs.getPrivilegedMode().needsShizuku }.getOrDefault(true)
        // Read before the mode branch so both paths see the same recovery-stuck state.
        val stuck = DaemonKeepAliveService.isRecoveryStuck()
        if (!noShizuku) {
            // Shizuku mode: no readiness facts are sampled on this branch,
            // only the ready and stuck states are reported.
            return when {
                // Ready takes priority over stuck when both are true.
                ready -> ReadinessNotice.READY
                stuck -> ReadinessNotice.STUCK
                else -> ReadinessNotice.STARTING
            }
        }
        // Every fact is read fresh on each call, so repeated calls can return different notices as
        // device state changes.
        return ReadinessNotice.of(
            ready = ready,
            recoveryStuck = stuck,
            usbDebuggingState = AdbShell.usbDebuggingState(context),
            wirelessDebuggingOn = AdbShell.isWirelessDebuggingEnabled(context),
            wifiState = WifiState.of(context),
            hasLiveLoopback = AdbShell.isLoopbackArmed(context),
            hasWriteSecureSettings = AdbShell.hasWriteSecureSettings(context),
            wdOffByUser = prefs.wasWirelessDebuggingTurnedOffByUser(),
            wirelessDebuggingEnforced = prefs.isWirelessDebuggingEnforced(),
            offlineRecordingEnabled = prefs.isOfflineRecordingEnabled(),
            pairingLostConfirmed = PairingLoss.isLost(context),
        )
    }

    /**
     * Both ready states share one title and every problem state shares the down title; the offline
     * pause is told apart only by its text.
     */
    fun title(notice: ReadinessNotice): Int = when (notice) {
        ReadinessNotice.READY, ReadinessNotice.READY_OFFLINE_PAUSED -> R.string.notif_readiness_ready_title
        ReadinessNotice.STARTING -> R.string.notif_readiness_starting_title
        ReadinessNotice.NO_DEBUGGING,
        ReadinessNotice.NEEDS_WIFI,
        ReadinessNotice.NEEDS_WIFI_TO_RESTART,
        ReadinessNotice.WD_OFF_BY_USER,
        ReadinessNotice.PAIRING_LOST,
        ReadinessNotice.STUCK -> R.string.notif_readiness_down_title
    }

    /**
     * With no else branch, adding a ReadinessNotice value fails compilation here and in title
     * until it is mapped.
     */
    fun text(notice: ReadinessNotice): Int = when (notice) {
        ReadinessNotice.READY -> R.string.notif_readiness_ready_text
        ReadinessNotice.READY_OFFLINE_PAUSED -> R.string.notif_readiness_offline_paused_text
        ReadinessNotice.STARTING -> R.string.notif_readiness_starting_text
        ReadinessNotice.NO_DEBUGGING -> R.string.notif_readiness_no_debugging_text
        ReadinessNotice.NEEDS_WIFI -> R.string.notif_readiness_needs_wifi_text
        ReadinessNotice.NEEDS_WIFI_TO_RESTART -> R.string.notif_readiness_needs_wifi_restart_text
        ReadinessNotice.WD_OFF_BY_USER -> R.string.notif_readiness_wd_off_by_user_text
        ReadinessNotice.PAIRING_LOST -> R.string.notif_readiness_pairing_lost_text
        ReadinessNotice.STUCK -> R.string.notif_readiness_stuck_text
    }
}
