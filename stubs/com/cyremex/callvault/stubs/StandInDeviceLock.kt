/*
 * STAND-IN, for tests only: a plain stand-in for the phone's own lock (its enrolled fingerprint or
 * screen lock) answering the system's biometric prompt, which a build machine cannot have.
 *
 * The app's code runs unchanged: androidx.biometric asks the system's BiometricManager and shows
 * the system's BiometricPrompt. Under Robolectric those are shadows; this stand-in only plays the
 * device's part through them: [enrol] makes the device report a usable credential, [isAsking]
 * tells whether a prompt is waiting for the user, and [answer] gives the user's answer to it
 * (yes: authenticated; no: the prompt was cancelled). Nothing here unlocks the app by itself.
 */
package com.cyremex.callvault.stubs

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

object StandInDeviceLock {

    /** The device has a fingerprint or screen lock enrolled, so a lock prompt can be shown. */
    fun enrol(context: Context) {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
    }

    /** Whether a lock prompt is up and waiting for the user's answer. */
    fun isAsking(): Boolean = ShadowBiometricPrompt.getCurrentPrompt() != null

    /** The user's answer to the prompt that is up: yes authenticates, no cancels it. */
    fun answer(yes: Boolean) {
        if (yes) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        }
    }
}
