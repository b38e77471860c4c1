package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.integrations.adb.AdbKey
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.UsbDebuggingShellRead
import com.cyremex.callvault.integrations.adb.UsbDebuggingEvents
import com.cyremex.callvault.integrations.adb.WirelessDebuggingRelease
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.stubs.StandInAdbd
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.cyremex.callvault.stubs.StandInCaptureServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowSystemProperties
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The keep-alive's watchdog tries, a minute apart, to recover a recorder that died while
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

    /** The app holds its secure-settings grant on Wi-Fi, with USB debugging off. */
    private fun onWifiWithGrant(wirelessDebugging: Int) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", wirelessDebugging)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
    }

    /** Wireless debugging that the user turned on stays the user's when a stopped adbd is revived by switching it off and on. */
    @Test
    fun theUsersWirelessDebuggingStaysTheirsAfterARevival() {
        onWifiWithGrant(wirelessDebugging = 1)
        ShadowSystemProperties.override("init.svc.adbd", "stopped")
        fun switch() = Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled")
        // adbd starts again once the switch is back on, as init starts it.
        var adbd: StandInAdbd? = null
        val revived = thread {
            while (switch() != 0) Thread.sleep(10)
            while (switch() != 1) Thread.sleep(10)
            adbd = StandInAdbd(app).also { it.trust(AdbKey.of(app)); AppPreferences(app).lastAdbConnectPort = it.port }
        }
        try {
            assertTrue(AdbShell.asAdbUser(app, "the test") { AdbShell.ensureConnected(app) })
            assertEquals(1, switch())
            assertEquals(WirelessDebuggingRelease.LEAVE_USERS_SWITCH, AdbShell.releaseDecision(app))
        } finally {
            revived.join()
            AdbShell.disconnect()
            adbd?.close()
        }
    }

    /**
     * Each time the phone dropped wireless debugging, the recovery turns it back on, which
     * restarts adbd; the keep-alive tells the first restart and keeps quiet about the next within
     * its interval.
     */
    @Test
    fun repeatedAdbdRestartsByTheRecoveryAreToldOnce() = RecordingRig(app).use { rig ->
        onWifiWithGrant(wirelessDebugging = 0)
        rig.server.close()
        RecorderConnection.disconnect()
        UsbDebuggingShellRead.record(null)
        // Past any re-warm an earlier test left in the gate.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        StandInAdbd(app).use { adbd ->
            adbd.trust(AdbKey.of(app))
            AppPreferences(app).lastAdbConnectPort = adbd.port
            fun restarts() = UsbDebuggingEvents.readForReport(app).orEmpty().lines().count { "wireless debugging turned on by the app" in it }
            val service = Robolectric.buildService(DaemonKeepAliveService::class.java).create().startCommand(0, 1)
            try {
                for (n in 1..2) {
                    assertTrue("restart $n", RecordingRig.waitFor(30) { restarts() >= n })
                    // The phone drops wireless debugging again; the next re-warm is a minute on.
                    Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
                }
                val told = ShadowLog.getLogsForTag("CV:KeepAlive").count { "restarts adbd" in it.msg }
                assertEquals(1, told)
            } finally {
                service.destroy()
            }
        }
        // A new process starts with no adb connection or shell reading; the next test's would keep these.
        AdbShell.disconnect()
        UsbDebuggingShellRead.record(null)
    }
}
