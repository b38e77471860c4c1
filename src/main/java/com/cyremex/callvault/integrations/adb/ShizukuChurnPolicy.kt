package com.cyremex.callvault.integrations.adb

/** Who owes the user news about Shizuku's churn, and when. */
object ShizukuChurnPolicy {
    fun decide(shizukuServerRunning: Boolean, underDialog: Boolean): ShizukuChurnAdvice = when {
        // This is checked first, so with Shizuku stopped an open dialog makes no difference.
        !shizukuServerRunning -> ShizukuChurnAdvice.NOTHING
        underDialog -> ShizukuChurnAdvice.WARN_FIRST
        else -> ShizukuChurnAdvice.TELL_AFTER
    }
}
