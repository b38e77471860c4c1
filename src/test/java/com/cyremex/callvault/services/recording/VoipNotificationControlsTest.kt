package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.R
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingCatalog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * An app call is recorded when the audio mode says so, and its notification's
 * buttons, sent to the keep-alive as the system sends them, pause, flag, resume and stop it, each
 * pause and resume with its short message (job 63).
 */
@RunWith(RobolectricTestRunner::class)
class VoipNotificationControlsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Test
    fun appCallIsPausedFlaggedResumedAndStoppedFromItsNotification() = RecordingRig(app).use { rig ->
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppPreferences(app).isVoipRecordingEnabled = true
        app.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_COMMUNICATION
        try {
            assertTrue(VoipCaptureController.sync(app))
            // The notification is posted on the main looper, so this polls while idling it.
            assertTrue("recording notification", RecordingRig.waitFor { buttons() == listOf("Pause", "Flag", "Stop") })

            press("Pause")
            assertEquals(listOf("Resume", "Flag", "Stop"), buttons())
            assertEquals(app.getString(R.string.recording_toast_paused), toast())
            press("Flag")
            // Flagging while paused keeps Resume in place; the count shows on the Flag title.
            assertEquals(listOf("Resume", "Flag (1)", "Stop"), buttons())
            press("Resume")
            assertEquals(listOf("Pause", "Flag (1)", "Stop"), buttons())
            assertEquals(app.getString(R.string.recording_toast_resumed), toast())
            press("Stop")

            // notification() goes null once no posted notification has two or more actions.
            assertTrue("notification gone", RecordingRig.waitFor { notification() == null })
            assertTrue(
                "app call catalogued",
                RecordingRig.waitFor {
                    val file = rig.recordings("_voip.ogg").singleOrNull()
                    // Over 1000 bytes, so a near-empty file does not pass as the recorded call.
                    file != null && file.length() > 1000 && runBlocking { RecordingCatalog.contains(app, file.name) } == true
                },
            )
            assertTrue("STOP" in rig.server.commands)
        } finally {
            // Disarms even when an assertion fails, so no capture stays armed for later tests.
            VoipRecordingCoordinator.disarm(app)
        }
    }

    private fun notification(): Notification? =
        shadowOf(notifications!!).allNotifications.firstOrNull { it.actions?.size ?: 0 >= 2 }

    private fun buttons(): List<String> = notification()?.actions?.map { it.title.toString() }.orEmpty()

    /** The latest short message, once the main thread has shown it. */
    private fun toast(): String? {
        // The toast is shown from the main looper, so it must run before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /** Sends a button's intent to the keep-alive service, as the system does on a tap. */
    private fun press(title: String) {
        // Matched by prefix so "Flag" still finds the button titled "Flag (1)".
        val action = notification()!!.actions.first { it.title.toString().startsWith(title) }
        val intent = shadowOf(action.actionIntent).savedIntent
        // Every press uses a fresh service instance, so the test expects the paused state and flag
        // count to carry over between instances.
        Robolectric.buildService(DaemonKeepAliveService::class.java, intent).create().startCommand(0, 1).destroy()
    }
}
