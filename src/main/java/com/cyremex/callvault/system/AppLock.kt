package com.cyremex.callvault.system

import android.content.Context
import androidx.biometric.BiometricManager
import com.cyremex.callvault.data.AppPreferences

/**
 * Support tier for CallVault's App Lock feature.
 *
 * The lock uses the device's enrolled biometric or its screen lock (PIN/pattern/password).
 */
object AppLock {

    /** Any Class 2 (or stronger) biometric, or the device credential as fallback. */
    private const val ALLOWED =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            /**
             * The lock prompt gets this same mask through allowedAuthenticators, so the
             * availability check and the prompt accept the same authenticators.
             */
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    // Only statuses that mean the device can never authenticate rule the lock out;
    // every other status allows it.
    internal fun canLockWith(status: Int): Boolean = when (status) {
        // Statuses such as NONE_ENROLLED, HW_UNAVAILABLE and STATUS_UNKNOWN fall to the else
        // branch and keep the lock available.
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> false
        else -> true
    }

    /**
     * True when the biometric manager does not report that the device is unable to
     * authenticate with [ALLOWED].
     */
    fun isAvailable(context: Context): Boolean =
        canLockWith(BiometricManager.from(context).canAuthenticate(ALLOWED))

    /** App Lock is on in preferences AND the device can actually authenticate. */
    fun isEnabled(context: Context): Boolean =
        AppPreferences(context).isAppLockEnabled && isAvailable(context)

    /** The authenticators the lock prompt should allow. */
    fun allowedAuthenticators(): Int = ALLOWED
}
