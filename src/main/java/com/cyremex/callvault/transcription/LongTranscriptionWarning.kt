package com.cyremex.callvault.transcription

import kotlin.math.roundToLong

object LongTranscriptionWarning {
    const val THRESHOLD_MINUTES = 30

    /**
     * 30 minutes is 1,800,000 ms; keep it in step with THRESHOLD_MINUTES.
     */
    private const val THRESHOLD_MS = 30L * 60 * 1000L

    // Fallback slowdown when no measured estimate is available.
    const val DEFAULT_SLOWDOWN = 1.5

    // Local runs at or above the threshold are worth a prompt; cloud runs never are.
    fun shouldWarn(isCloud: Boolean, audioMs: Long): Boolean =
        !isCloud && audioMs >= THRESHOLD_MS

    /**
     * Expected wall time. A measured figure always wins over the flat DEFAULT_SLOWDOWN guess.
     */
    fun estimateMs(audioMs: Long, measuredEstimateMs: Long?): Long =
        measuredEstimateMs?.takeIf { it > 0 } ?: (audioMs * DEFAULT_SLOWDOWN).roundToLong()

    /**
     * Ratio of estimated wall time to audio length, rounded to one decimal place.
     */
    fun slowdown(audioMs: Long, estimateMs: Long): Double {
        if (audioMs <= 0) return DEFAULT_SLOWDOWN
        // Example: a 2,700,000 ms estimate over 1,800,000 ms of audio gives 15, then 1.5.
        return (estimateMs * 10.0 / audioMs).roundToLong() / 10.0
    }

    /**
     * Which confirmation, if any, a run needs before it waits/leaves the phone.
     */
    fun confirmation(
        isCloud: Boolean,
        isImport: Boolean,
        confirmBeforeRun: Boolean,
        audioMs: Long,
    ): Confirmation = when {
        // Cloud is checked first, so the import and confirm-before-run flags never prompt for a
        // cloud run.
        isCloud -> Confirmation.NONE
        isImport || confirmBeforeRun -> Confirmation.FULL
        shouldWarn(isCloud = false, audioMs = audioMs) -> Confirmation.LONG_CALL_ONLY
        else -> Confirmation.NONE
    }

    enum class Confirmation {
        NONE,
        FULL,
        LONG_CALL_ONLY,
    }
}
