package com.cyremex.callvault.integrations.adb

import android.content.Context
import com.cyremex.callvault.server.ShizukuBackend
import com.cyremex.callvault.utils.AppLogger

/**
 * Wraps an action that restarts adbd, so that a Shizuku server which was
 * running before it gets healed afterwards.
 */
internal object AdbdChurnNotice {
    private const val TAG = "CV:AdbdChurn"

    /**
     * Runs [block] and, if the churn policy says so, logs the restart and hands
     * the Shizuku heal to [ShizukuRestarter].
     */
    inline fun <T> around(
        context: Context,
        what: String,
        underDialog: Boolean = false,
        block: () -> T,
    ): T {
        // Checked before block runs, because block restarts adbd and would stop the server. A
        // failed query counts as not running.
        val shizukuRunning = runCatching {
            ShizukuBackend.isRunning()
        }.getOrDefault(false)
        val advice = ShizukuChurnPolicy.decide(shizukuRunning, underDialog)

        // If block throws, the exception propagates and no heal is attempted.
        val result = block()
        when (advice) {
            ShizukuChurnAdvice.NOTHING -> Unit
            ShizukuChurnAdvice.WARN_FIRST,
            ShizukuChurnAdvice.TELL_AFTER,
            -> {
                AppLogger.w(TAG, "$what restarted adbd, which stopped the Shizuku server that was running")
                // A heal failure is only logged, so the caller still gets block's result.
                runCatching {
                    ShizukuRestarter.healAfterAdbdRestart(
                        context = context,
                        what = what,
                        countdown = advice == ShizukuChurnAdvice.WARN_FIRST,
                    )
                }.onFailure { e ->
                    AppLogger.w(TAG, "Could not start the Shizuku heal: ${e.message}")
                }
            }
        }

        return result
    }
}
