package com.cyremex.callvault

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.system.AppLock
import com.cyremex.callvault.ui.navigation.NotificationDestination
import com.cyremex.callvault.ui.navigation.OpenRecordingRequest
import com.cyremex.callvault.ui.navigation.OpenTranscriptRequest
import com.cyremex.callvault.ui.screens.AppLockScreen
import com.cyremex.callvault.ui.screens.AppLockUi
import com.cyremex.callvault.ui.screens.appLockUi

/**
 * The app's one activity. It hosts [AppNavigationScreen] and hands it what
 * the launching intent asks for (a notification's destination, a recording
 * or a transcript to open), keeps FLAG_SECURE in step with the lock
 * settings ([applySecureFlag]), and keeps the app behind App Lock until the
 * device's biometric or screen lock is passed.
 *
 * A FragmentActivity because BiometricPrompt shows itself through a fragment.
 */
class MainActivity : FragmentActivity() {

    // The pending requests, each reset by AppNavigationScreen's handled callback.
    private var notificationDestination by mutableStateOf(NotificationDestination.None)
    private var openRecording by mutableStateOf<String?>(null)
    private var openTranscript by mutableStateOf<String?>(null)

    // App Lock state: whether the lock is on (read when the activity starts), whether this session
    // is unlocked, and whether the last prompt was dismissed (the door is shown then).
    private var lockEnabled by mutableStateOf(false)
    private var isUnlocked by mutableStateOf(false)
    private var promptDismissed by mutableStateOf(false)

    // Guards against a second prompt while one is up (a resume while the prompt is showing).
    private var promptShowing = false

    private lateinit var biometricPrompt: BiometricPrompt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Only kept across a configuration change: onStop locks again before any other save.
        isUnlocked = savedInstanceState?.getBoolean(STATE_UNLOCKED) == true
        lockEnabled = AppLock.isEnabled(this)
        applySecureFlag()

        biometricPrompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    promptShowing = false
                    promptDismissed = false
                    isUnlocked = true
                }

                // Cancelled, locked out or any other end without success: the door offers a retry.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    promptShowing = false
                    promptDismissed = true
                }
            },
        )

        // A recreated activity already acted on its intent; reading it again would repeat the
        // notification's navigation.
        if (savedInstanceState == null) readIntent(intent)

        setContent {
            when (appLockUi(lockEnabled, isUnlocked, promptDismissed)) {
                AppLockUi.APP -> AppNavigationScreen(
                    notificationDestination = notificationDestination,
                    onNotificationDestinationHandled = { notificationDestination = NotificationDestination.None },
                    openRecording = openRecording,
                    onOpenRecordingHandled = { openRecording = null },
                    openTranscript = openTranscript,
                    onOpenTranscriptHandled = { openTranscript = null },
                )
                // Behind the prompt: the themed background only, nothing of the app.
                AppLockUi.WAITING -> AppLockScreen(onUnlock = ::showLockPrompt, showDoor = false)
                AppLockUi.DOOR -> AppLockScreen(onUnlock = ::showLockPrompt)
            }
        }
    }

    /** Notification taps with CLEAR_TOP | SINGLE_TOP arrive here while the activity is on top. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Read on each start, so a lock switched on in Settings takes effect from the next start
        // without hiding the screen it was switched on from.
        lockEnabled = AppLock.isEnabled(this)
        applySecureFlag()
    }

    override fun onResume() {
        super.onResume()
        // A dismissed prompt is not shown again by itself; the door's button asks for it.
        if (lockEnabled && !isUnlocked && !promptDismissed) showLockPrompt()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the app locks it again; a rotation does not.
        if (!isChangingConfigurations) {
            isUnlocked = false
            promptDismissed = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_UNLOCKED, isUnlocked)
    }

    /**
     * Sets FLAG_SECURE while App Lock is on and screenshots are not allowed,
     * and clears it otherwise. Settings calls this after either switch changes.
     */
    fun applySecureFlag() {
        // Example: lock on and screenshots not allowed hides the app from screenshots and the
        // recents thumbnail; turning either off shows it again.
        val secure = AppLock.isEnabled(this) && !AppPreferences(this).isAllowScreenshots
        if (secure) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /** Shows the device's lock prompt (biometric, or the screen lock as fallback). */
    private fun showLockPrompt() {
        if (promptShowing) return
        promptShowing = true
        // Back to the plain background while the prompt is up.
        promptDismissed = false
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_lock_prompt_title))
            .setAllowedAuthenticators(AppLock.allowedAuthenticators())
            .build()
        biometricPrompt.authenticate(info)
    }

    /**
     * Reads what [intent] asks to open. An intent relaunched from Recents
     * keeps its extras but asks for nothing. The after-call notification's
     * tap carries the recording in its data URI instead of an extra; it
     * opens that recording.
     */
    private fun readIntent(intent: Intent?) {
        if (intent == null) return
        val fromHistory = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        notificationDestination = NotificationDestination.fromIntentExtra(
            intent.getStringExtra(NotificationDestination.EXTRA),
            fromHistory,
        )
        val afterCallName = intent.data?.takeIf { it.scheme == AFTER_CALL_SCHEME }?.schemeSpecificPart
        openRecording = OpenRecordingRequest.fromIntentExtra(
            intent.getStringExtra(OpenRecordingRequest.EXTRA) ?: afterCallName,
            fromHistory,
        )
        openTranscript = OpenTranscriptRequest.fromIntentExtra(
            intent.getStringExtra(OpenTranscriptRequest.EXTRA),
            fromHistory,
        )
    }

    private companion object {
        const val STATE_UNLOCKED = "app_lock_unlocked"

        /** The scheme of AfterCallDecisionReceiver.dataUriFor: `callvault-aftercall:<display name>`. */
        const val AFTER_CALL_SCHEME = "callvault-aftercall"
    }
}
