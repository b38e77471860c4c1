package com.cyremex.callvault.services.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Escalation policy for recovering the ADB daemon connection.
 *
 * Counts consecutive failed recovery attempts and, once the count reaches the
 * threshold, reports the connection as stuck and asks for a rebuild instead of
 * a plain connect:
 *
 *  - [nextStep] — what to do on the next recovery tick: restore wireless
 *    debugging, rebuild the connection, or connect.
 *  - [isStuck] — whether enough attempts have failed in a row.
 *
 * A successful attempt resets the failure count.
 */
class DaemonRecoveryPolicy(
    private val escalateAfterFailures: Int = DEFAULT_ESCALATE_AFTER_FAILURES,
) {

    private var consecutiveFailures: Int = 0

    /**
     * Updated only by the attempt callbacks; nextStep never changes it.
     */
    private val _stuckState = MutableStateFlow(false)
    /** Emits whether the connection is currently considered stuck. */
    val stuckState: StateFlow<Boolean> = _stuckState.asStateFlow()

    @Synchronized
    fun isStuck(): Boolean = consecutiveFailures >= escalateAfterFailures

    /**
     * What the next recovery tick should do.
     *
     * RESTORE_WIRELESS_DEBUGGING when wireless debugging is off and there is no
     * armed loopback with USB debugging enabled to fall back on.
     *
     * REBUILD_CONNECTION once enough attempts have failed in a row; CONNECT
     * otherwise.
     */
    @Synchronized
    fun nextStep(
        wirelessDebuggingEnabled: Boolean,
        usbDebuggingEnabled: Boolean,
        loopbackArmed: Boolean,
    ): RecoveryStep {
        // Checked before the failure count: without a way to connect, restoring wireless debugging
        // wins even when the connection is stuck.
        val credentialAvailable = wirelessDebuggingEnabled || (loopbackArmed && usbDebuggingEnabled)
        if (!credentialAvailable) return RecoveryStep.RESTORE_WIRELESS_DEBUGGING
        // Same comparison as isStuck; with the default of 2, the first failure still connects and
        // the second asks for a rebuild.
        return if (consecutiveFailures >= escalateAfterFailures) {
            RecoveryStep.REBUILD_CONNECTION
        } else {
            RecoveryStep.CONNECT
        }
    }

    @Synchronized
    fun onAttemptFailed() {
        // Saturates at Int.MAX_VALUE rather than wrapping to a negative count, so a long run of
        // failures keeps isStuck true.
        if (consecutiveFailures < Int.MAX_VALUE) consecutiveFailures++
        _stuckState.value = isStuck()
    }

    @Synchronized
    fun onAttemptSucceeded() {
        consecutiveFailures = 0
        _stuckState.value = false
    }

    companion object {
        /** Number of consecutive failures after which the connection counts as stuck. */
        const val DEFAULT_ESCALATE_AFTER_FAILURES = 2
    }
}
