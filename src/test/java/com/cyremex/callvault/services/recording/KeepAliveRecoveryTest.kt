package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.stubs.StandInCaptureServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Job 19: the keep-alive's watchdog tries, a minute apart, to recover a recorder that died while
 * no debugging is on, and reports recovery stuck after two failures; once a recorder answers
 * again the stuck report clears.
 */
@RunWith(RobolectricTestRunner::class)
class KeepAliveRecoveryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun deadRecorderIsReportedStuckUntilOneAnswersAgain() = RecordingRig(app).use { rig ->
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        rig.server.close()
        RecorderConnection.disconnect()
        val service = Robolectric.buildService(DaemonKeepAliveService::class.java).create().startCommand(0, 1)
        try {
            assertTrue(
                "recovery stuck",
                RecordingRig.waitFor(20) {
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
                    DaemonKeepAliveService.isRecoveryStuck()
                },
            )
            StandInCaptureServer(rig.wav).use { restarted ->
                restarted.register(app)
                assertTrue(
                    "recorder back and no longer stuck",
                    RecordingRig.waitFor { RecorderConnection.isConnected() && !DaemonKeepAliveService.isRecoveryStuck() },
                )
            }
        } finally {
            service.destroy()
        }
    }
}
