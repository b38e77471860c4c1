package com.cyremex.callvault.services.recording

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.integrations.adb.UsbDebuggingEvents
import com.cyremex.callvault.server.RecorderConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * The recorder ends a carrier call's capture stream before the call ends. With the handoff
 * setting off the capture ends there, as before; with it on the capture is rebuilt into the same
 * file as HandoffEarlyEnd decides, the timeline tells each end, and the stop finalises the file.
 */
@RunWith(RobolectricTestRunner::class)
class HandoffCaptureTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun anEarlyEndIsRebuiltWithTheHandoffOnAndEndsTheCaptureWithItOff() {
        assertEquals("off: one capture", 1, record(handoff = false))
        assertTrue(timeline(), "handoff capture" !in timeline())

        assertEquals("on: rebuilt once", 2, record(handoff = true))
        assertTrue(timeline(), "handoff capture ended early: exit=end of stream outcome=rebuild rebuilds=1/3" in timeline())
        assertTrue(timeline(), "outcome=stop requested rebuilds=1/3" in timeline())
    }

    private fun timeline() = UsbDebuggingEvents.readForReport(app).orEmpty()

    /** Records a call whose stream the recorder ends once the file is sent; the captures it was asked for. */
    private fun record(handoff: Boolean): Int = RecordingRig(app).use { rig ->
        AppPreferences(app).isHandoffPersistEnabled = handoff
        val start = RecordingForegroundService.intent(
            app,
            RecordingForegroundService.ACTION_START,
            RecordingMetadata("+15551234", RecordingDirection.OUTGOING),
        )
        val service = Robolectric.buildService(RecordingForegroundService::class.java, start).create().startCommand(0, 1)
        assertTrue(rig.server.fileSent.await(20, TimeUnit.SECONDS))
        assertTrue(RecorderConnection.service!!.stopCapture())
        if (handoff) assertTrue(RecordingRig.waitFor { "outcome=rebuild" in timeline() })

        service.withIntent(RecordingForegroundService.intent(app, RecordingForegroundService.ACTION_STOP, null)).startCommand(0, 2)
        assertTrue(RecordingRig.waitFor(20) {
            val file = rig.recordings(".ogg").singleOrNull()
            file != null && runBlocking { RecordingCatalog.contains(app, file.name) } == true
        })
        // The whole first stream is in the file, and a second OpusHead did not break it.
        assertTrue(RecordingRig.decodeOggOpus(rig.recordings(".ogg").single()).size >= 2 * 48_000 * 3 - 2 * 960)
        rig.server.commands.count { it.startsWith("RECORD") }
    }
}
