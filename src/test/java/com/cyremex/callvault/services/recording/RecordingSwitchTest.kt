/*
 * Checks that the quick-settings tile turns recording on and that RecordingSwitch turns it off
 * again. Starting from STOPPED with no recorder connection, a tile click must connect the
 * recorder, store ACTIVE and ask for the keep-alive service to start. RecordingSwitch.apply with
 * STOPPED must then stop that service, send DESTROY to the rig's capture server and leave the
 * connection closed. The started and stopped services are read from the shadow application's
 * record of service requests.
 */
package com.cyremex.callvault.services.recording

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.server.RecorderConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tile and the master switch arm and tear down the recorder. */
@RunWith(RobolectricTestRunner::class)
class RecordingSwitchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun tileArmsTheRecorderAndSwitchingOffTearsItDown() = RecordingRig(app).use { rig ->
        AppPreferences(app).recordingState = RecordingState.STOPPED
        // The rig's init stores ACTIVE, so the state is set back to STOPPED and any connection is
        // dropped, so that the click starts from off.
        RecorderConnection.disconnect()

        // get() hands back the created tile instance, so its click handler is called directly
        // rather than through the system.
        Robolectric.buildService(RecordingTileService::class.java).create().get().onClick()

        // The connection is made off the test thread, so it is polled while the main looper runs.
        assertTrue("recorder connected", RecordingRig.waitFor { RecorderConnection.isConnected() })
        assertEquals(RecordingState.ACTIVE, AppPreferences(app).recordingState)
        // nextStartedService takes the earliest start request the shadow application recorded.
        assertEquals(DaemonKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        RecordingSwitch.apply(app, RecordingState.STOPPED)

        assertEquals(DaemonKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // The capture server logs each command it receives, so this proves the teardown reached
        // it.
        assertTrue("recorder told to end", "DESTROY" in rig.server.commands)
        assertFalse(RecorderConnection.isConnected())
    }
}
