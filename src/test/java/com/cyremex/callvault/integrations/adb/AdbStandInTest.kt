/*
 * Drives the app's adb code against StandInAdbd on loopback. It covers pairing with a code,
 * connecting the way the adb card does, granting and healing WRITE_SECURE_SETTINGS, arming and
 * disarming the offline-recording loopback port, turning USB debugging back on, reading and
 * setting the default USB mode, finding a wireless-debugging port that moved, and recovering the
 * grant after a package-replaced broadcast. Before each test AdbShell is disconnected, null is
 * recorded as the USB-debugging shell read, both debugging settings are switched on, and a new
 * StandInAdbd is started with its port saved as the last good connect port. After each test the
 * connection and the daemon are closed and the port property is cleared.
 */
package com.cyremex.callvault.integrations.adb

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.services.recording.DaemonKeepAliveService
import com.cyremex.callvault.services.recording.RecordingRig
import com.cyremex.callvault.stubs.StandInAdbd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The adb jobs end to end against the stand-in adbd (stubs/StandInAdbd.kt). */
@RunWith(RobolectricTestRunner::class)
class AdbStandInTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var adbd: StandInAdbd

    @Before
    fun wirelessDebuggingOn() {
        AdbShell.disconnect()
        UsbDebuggingShellRead.record(null)
        // The global key for wireless debugging, written by name.
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        adbd = StandInAdbd(app)
        // The setting that points the app at the stand-in: the last connect port that worked.
        AppPreferences(app).lastAdbConnectPort = adbd.port
    }

    @After
    fun stop() {
        AdbShell.disconnect()
        adbd.close()
        System.clearProperty(OfflineRecording.PORT_PROPERTY)
    }

    @Test
    fun pairingRefusesAWrongCodeAndTheAdbCardThenConnectsAndGrants() {
        val key = AdbKey.of(app)
        // startPairing gives the port on which this code is accepted.
        val pairingPort = adbd.startPairing("482913")
        try {
            // A code one digit off must throw AdbPairingRefused and leave the key untrusted; fail
            // covers the case where no exception is thrown.
            AdbPairing.pair(AdbShell.LOOPBACK, pairingPort, "482914", key, "test", exporter = StandInAdbd::exporter)
            fail("a wrong code was accepted")
        } catch (e: AdbPairingRefused) {
            assertFalse(adbd.trusts(key))
        }
        // Without pairing, the card's connect reports false.
        assertFalse(connectAsTheAdbCardDoes())

        AdbPairing.pair(AdbShell.LOOPBACK, pairingPort, "482913", key, "test", exporter = StandInAdbd::exporter)
        assertTrue(connectAsTheAdbCardDoes())
        // Once connected, the shell has granted WRITE_SECURE_SETTINGS, and the grant state reads
        // GRANTED.
        assertTrue(AdbShell.hasWriteSecureSettings(app))
        assertEquals(ShellGrantState.GRANTED, AdbShell.shellGrantState(app))

        // After an update took the grant away, the heal grants it again.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        assertTrue(AdbShell.tryHealWriteSecureSettings(app))
    }

    @Test
    fun offlineRecordingArmsAndDisarmsTheLoopbackPort() {
        adbd.trust(AdbKey.of(app))
        // A port taken from a socket bound to 0 and closed at once, handed to OfflineRecording
        // through PORT_PROPERTY.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(OfflineRecording.PORT_PROPERTY, port.toString())

        assertEquals(LoopbackArm.ARMED, OfflineRecording.enable(app))
        assertTrue(AppPreferences(app).isOfflineRecordingEnabled)
        assertTrue(AdbShell.isLoopbackArmed(app))
        // The armed port answers the probe as plain adb.
        assertEquals(PortProbe.ADB_PLAIN, AdbWireProbe.probe(AdbShell.LOOPBACK, port, 500, 1000))

        OfflineRecording.disable(app)
        assertFalse(AppPreferences(app).isOfflineRecordingEnabled)
        // adbd restarts on USB alone a moment after the reply, and its port closes then.
        fun closed() = AdbWireProbe.probe(AdbShell.LOOPBACK, port, 500, 1000) == PortProbe.CLOSED
        // Polls every 20 ms, for up to five seconds, until the armed flag is clear and the probe
        // finds the port closed, then asserts both.
        val deadline = System.currentTimeMillis() + 5_000
        while ((AdbShell.isLoopbackArmed(app) || !closed()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(AdbShell.isLoopbackArmed(app))
        assertTrue(closed())
    }

    @Test
    fun offlineRecordingNeedsUsbDebugging() {
        // Both debugging settings are turned off, and the test waits for adbd to be reported
        // stopped before trying to arm.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        awaitAdbd(AdbdState.STOPPED)
        assertEquals(LoopbackArm.NEEDS_USB_DEBUGGING, OfflineRecording.enable(app))
    }

    @Test
    fun usbDebuggingTurnedOffAndBackOnFromTheNoticeAction() {
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        awaitAdbd(AdbdState.STOPPED)
        assertEquals(UsbDebuggingState.OFF, AdbShell.usbDebuggingState(app))

        // Without the grant nothing is written.
        assertFalse(UsbDebuggingRestorer.turnOn(app, reason = "user tap", notifyOnFailure = true))
        assertEquals(UsbDebuggingState.OFF, AdbShell.usbDebuggingState(app))

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        assertTrue(UsbDebuggingRestorer.turnOn(app, reason = "user tap", notifyOnFailure = true))
        assertEquals(UsbDebuggingState.ON, AdbShell.usbDebuggingState(app))
        // Only the successful restore is logged; the earlier failed attempt does not count.
        assertEquals(1, UsbDebuggingEvents.recentRestores(app).size)
    }

    @Test
    fun defaultUsbModeIsReadAndSetThroughTheShell() {
        adbd.trust(AdbKey.of(app))
        // Before any change, the shell reads the default mode as FILE_TRANSFER.
        assertEquals(UsbDefaultMode.FILE_TRANSFER, UsbDefaultConfig.readViaShell(app))

        // RECOMMENDED reads back as CHARGING, and the cached value agrees.
        assertEquals(UsbSetResult.APPLIED, UsbDefaultConfig.setViaShell(app, UsbDefaultConfig.RECOMMENDED))
        assertEquals(UsbDefaultMode.CHARGING, UsbDefaultConfig.readViaShell(app))
        assertEquals(UsbDefaultMode.CHARGING, UsbDefaultConfig.cached(app))

        assertEquals(UsbSetResult.APPLIED, UsbDefaultConfig.setViaShell(app, UsbDefaultMode.PTP))
        assertEquals(UsbDefaultMode.PTP, UsbDefaultConfig.readViaShell(app))
    }

    @Test
    fun aWirelessDebuggingPortThatMovedIsFoundNearTheLastGoodOne() {
        adbd.trust(AdbKey.of(app))
        // The saved port is 7 below the real one; after onWirelessDebuggingChanged the connect
        // still succeeds, and the saved port is updated to the real one.
        AppPreferences(app).lastAdbConnectPort = adbd.port - 7
        ConnectPortFinder.onWirelessDebuggingChanged()

        assertTrue(connectAsTheAdbCardDoes())
        assertEquals(adbd.port, AppPreferences(app).lastAdbConnectPort)
    }

    @Test
    fun anUpdateThatTookTheGrantIsRecoveredWhenItsBroadcastArrives() = RecordingRig(app).use {
        adbd.trust(AdbKey.of(app))
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)

        // ACTION_MY_PACKAGE_REPLACED, limited to this package, as it arrives after an app update.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))

        assertTrue("grant healed", RecordingRig.waitFor { AdbShell.hasWriteSecureSettings(app) })
        // After the grant is healed, a service must be started, and it has to be
        // DaemonKeepAliveService.
        assertTrue(RecordingRig.waitFor { shadowOf(app).peekNextStartedService() != null })
        assertEquals(DaemonKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    /**
     * Calls ensureConnected inside asUserRequest and asAdbUser, passing the permissions screen as
     * the text, the way the adb card connects.
     */
    private fun connectAsTheAdbCardDoes(): Boolean =
        AdbShell.asUserRequest { AdbShell.asAdbUser(app, "the permissions screen") { AdbShell.ensureConnected(app) } }

    /**
     * Polls AdbShell.adbdState every 20 ms for up to two seconds, then asserts, so a slow change
     * fails with the actual state in the message.
     */
    private fun awaitAdbd(state: AdbdState) {
        val deadline = System.currentTimeMillis() + 2_000
        while (AdbShell.adbdState() != state && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(state, AdbShell.adbdState())
    }
}
