/*
 * Dials a number with a five-second minimum set and lets the recording service stream a
 * three-second capture. It then ends the call through telephony states and delivers the resulting
 * stop intent to the same service. The file must disappear and stay out of the catalogue.
 */
package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.services.call.NewOutgoingCallReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** A carrier call shorter than the minimum length is removed, as an app call is. */
@RunWith(RobolectricTestRunner::class)
class CarrierMinLengthTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aCarrierCallUnderTheMinimumLengthIsDeletedAndNotCatalogued() = RecordingRig(app).use { rig ->
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
        AppPreferences(app).minDurationSeconds = 5
        NewOutgoingCallReceiver().onReceive(
            app,
            Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+15551234"),
        )
        // Builds the service from the intent the receiver queued and runs its first start command.
        val service = Robolectric.buildService(RecordingForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue("the whole call (3 s) was streamed", rig.server.fileSent.await(20, TimeUnit.SECONDS))
        // The name is kept now because the file is expected to be gone by the catalogue check.
        val name = rig.recordings(".ogg").single().name

        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java)!!)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The condition never holds, so this just waits out its whole timeout while the call is
        // off hook.
        RecordingRig.waitFor(1) { false }
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(RecordingRig.waitFor { shadowOf(app).peekNextStartedService() != null })
        // Going idle queues a stop intent, which goes to the same service instance as start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)

        // Three seconds is under the five-second minimum, so the file must be removed.
        assertTrue("the short recording was deleted", RecordingRig.waitFor(20) { rig.recordings(".ogg").isEmpty() })
        assertEquals(false, runBlocking { RecordingCatalog.contains(app, name) })
    }
}
