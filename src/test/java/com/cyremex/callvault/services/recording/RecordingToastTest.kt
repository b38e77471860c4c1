/*
 * Checks that the recording service's standby start follows the "Show short messages" and
 * "Vibrate" settings. ring() builds and starts RecordingForegroundService with the standby action
 * for an incoming call, then runs the main looper. The first ring, with both settings off, must
 * show no toast and leave the vibrator still. The second, with both on, must show the standby text
 * and start vibrating. The rig provides the capture server and the active state. The test then
 * waits for the recorder connection so standby's work finishes before the rig closes.
 */
package com.cyremex.callvault.services.recording

import android.app.Application
import android.os.Looper
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.server.RecorderConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The recording service's short message and buzz follow "Show short messages" and "Vibrate". */
@RunWith(RobolectricTestRunner::class)
class RecordingToastTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A call comes in: the system starts the service in standby, as CallSessionManager asks. */
    private fun ring() {
        // An incoming call's details, as the standby intent carries them.
        val metadata = RecordingMetadata("+15551234", RecordingDirection.INCOMING)
        Robolectric.buildService(
            RecordingForegroundService::class.java,
            RecordingForegroundService.intent(app, RecordingForegroundService.ACTION_STANDBY, metadata),
        ).create().startCommand(0, 1)
        // The toast and buzz are posted to the main thread, so the looper is run before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun standbyShowsItsMessageAndBuzzesOnlyWithTheSettingsOn() = RecordingRig(app).use {
        // The shadow vibrator exposes whether a vibration is running.
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        AppPreferences(app).apply { isShowToastsEnabled = false; isVibrationEnabled = false }
        ring()
        // shownToastCount counts every toast shown in this test, so 0 proves the first ring showed
        // none.
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(vibrator.isVibrating)

        AppPreferences(app).apply { isShowToastsEnabled = true; isVibrationEnabled = true }
        ring()
        // Only the latest toast is read, which is the second ring's, since the first showed none.
        assertEquals(app.getString(R.string.recording_toast_standby), ShadowToast.getTextOfLatestToast())
        assertTrue(vibrator.isVibrating)
        // Standby makes sure the recorder runs; it is let finish before the rig closes.
        assertTrue(RecordingRig.waitFor { RecorderConnection.isConnected() })
    }
}
