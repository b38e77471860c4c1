/*
 * Exercises the Settings → Connection rows (ConnectionRows) against StandInAdbd, with
 * Settings.Global values set by hand. Each test starts on a Wi-Fi network set through
 * Robolectric's shadows, with the shell disconnected and no shell reading; stop() resets both and
 * closes any adbd. Three flows are covered: toggling USB debugging and the offline recording that
 * depends on it; picking a default USB mode once adb can be read; and approving wireless debugging
 * on a new network, which happens only once the auto-approve setting is on.
 */
package com.cyremex.callvault.ui.screens

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.integrations.adb.AdbKey
import com.cyremex.callvault.integrations.adb.AdbShell
import com.cyremex.callvault.integrations.adb.UsbDebuggingEvents
import com.cyremex.callvault.integrations.adb.UsbDebuggingShellRead
import com.cyremex.callvault.integrations.adb.UsbDebuggingState
import com.cyremex.callvault.integrations.adb.UsbDefaultConfig
import com.cyremex.callvault.integrations.adb.UsbDefaultMode
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.services.recording.RecordingRig
import com.cyremex.callvault.stubs.StandInAdbd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The rows of Settings → Connection, with the stand-in adbd. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class ConnectionRowsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Kept so that stop() can close it; stays null when a test never starts one.
     */
    private var adbd: StandInAdbd? = null

    @Before
    fun onWifi() {
        // Drops any connection left from an earlier test in the same process.
        AdbShell.disconnect()
        UsbDebuggingShellRead.record(null)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        // Gives the active network a Wi-Fi transport.
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
    }

    @After
    fun stop() {
        AdbShell.disconnect()
        adbd?.close()
        // A new process starts without a shell reading; the next test's would otherwise keep this one's.
        UsbDebuggingShellRead.record(null)
    }

    /**
     * Writes usb and wd to ADB_ENABLED and adb_wifi_enabled, trusts the app's AdbKey on the new
     * adbd, and saves its port as the last connect port so the app connects to this adbd.
     */
    private fun startAdbd(usb: Int, wd: Int): StandInAdbd {
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, usb)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", wd)
        return StandInAdbd(app).also {
            adbd = it
            it.trust(AdbKey.of(app))
            AppPreferences(app).lastAdbConnectPort = it.port
        }
    }

    private fun show() = compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { ConnectionRows() } }

    private fun tap(id: Int) {
        // onLast takes the latest node when the text shows more than once, and scrolls it into
        // view before the click.
        compose.onAllNodesWithText(app.getString(id)).onLast().performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** A button of a dialog, which does not scroll. */
    private fun press(id: Int) {
        compose.onAllNodesWithText(app.getString(id)).onLast().performClick()
        compose.waitForIdle()
    }

    private fun pickUsbDefault(id: Int) {
        // Opens the USB default menu, then clicks the entry with the given text.
        usbDefaultField().performScrollTo().performClick()
        compose.onAllNodesWithText(app.getString(id)).onLast().performClick()
        compose.waitForIdle()
    }

    private fun shown(id: Int) = compose.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Requiring EditableText keeps out other nodes that carry the same label text.
     */
    private fun usbDefaultField() =
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasText(app.getString(R.string.settings_usb_default_label)))

    /**
     * Returns the field's current text, which is empty while no mode is known.
     */
    private fun usbDefaultShown() = usbDefaultField().fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * orEmpty lets the contains checks run when no trail has been written.
     */
    private fun trail() = UsbDebuggingEvents.readForReport(app).orEmpty()

    @Test
    fun usbDebuggingStaysAsSetAndOfflineRecordingRefusesWhileItIsOff() {
        startAdbd(usb = 1, wd = 1)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // The shell must be connected and reading USB debugging as on before the screen is shown.
        assertTrue(AdbShell.ensureConnected(app))
        assertEquals(true, UsbDebuggingShellRead.current())
        show()

        tap(R.string.settings_usb_debugging_label)
        compose.settle { shown(R.string.settings_usb_debugging_recommended) }
        // The toggle must have written 0 to ADB_ENABLED.
        assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.ADB_ENABLED))
        assertEquals(UsbDebuggingState.OFF, AdbShell.usbDebuggingState(app))

        tap(R.string.settings_offline_recording_label)
        press(R.string.offline_recording_confirm)
        // Offline recording needs USB debugging, so with it off the enable fails and the
        // preference stays false.
        compose.settle { shown(R.string.offline_failed_needs_usb) }
        press(R.string.offline_recording_close)
        assertFalse(AppPreferences(app).isOfflineRecordingEnabled)

        tap(R.string.settings_usb_debugging_label)
        compose.settle { shown(R.string.settings_usb_debugging_on_hint) }
        assertEquals(UsbDebuggingState.ON, AdbShell.usbDebuggingState(app))
        // The trail is passed as the message so that a failing check prints it.
        assertTrue(trail(), "event: USB debugging off from settings: written" in trail())
        assertTrue(trail(), "event: USB debugging on from settings: written" in trail())
        assertTrue(trail(), "state (USB debugging toggle): " in trail())
    }

    @Test
    fun theUsbDefaultShowsNoChoiceUntilReadAndAPickIsAppliedAndLogged() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        show()
        // No adb to read through: the mode stays unknown, and no choice is shown for it.
        compose.settle { ShadowLog.getLogsForTag("CV:AdbShell").any { "stays off" in it.msg } }
        assertEquals("", usbDefaultShown())

        // The adbd starts only now, after the screen is already shown.
        startAdbd(usb = 1, wd = 1)
        usbDefaultField().performScrollTo().performClick()
        // "Recommended" is told under the choice, not cut off in the field.
        assertTrue(shown(R.string.general_recommended))
        compose.onAllNodesWithText(app.getString(R.string.usb_mode_charging)).onLast().performClick()
        // Both the cached config and the field must show CHARGING.
        compose.settle { UsbDefaultConfig.cached(app) == UsbDefaultMode.CHARGING && usbDefaultShown() == app.getString(R.string.usb_mode_charging) }
        assertTrue(trail(), "event: default USB mode CHARGING from settings: APPLIED" in trail())
    }

    @Test
    fun wirelessDebuggingOnANewNetworkIsApprovedOnlyWithTheSetting() = RecordingRig(app).use { rig ->
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // With networkAllowed false and wd at 0, the adbd prompts about the network, and nothing
        // answers.
        val adbd = startAdbd(usb = 1, wd = 0).apply { networkAllowed = false }
        assertTrue(RecorderConnection.connect(app))
        show()
        // Setting the mode turns wireless debugging on; the system asks about the network, and
        // nobody answers.
        pickUsbDefault(R.string.usb_mode_ptp)
        // Waits up to 30 s for the applying indicator to go away.
        compose.settle(30_000) { !shown(R.string.settings_usb_default_applying) }
        assertTrue(adbd.networkPrompts > 0)
        assertEquals(0, Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled"))
        // Without auto-approve, no ALLOW_WIRELESS_DEBUGGING command reaches the rig's server.
        assertTrue(rig.server.commands.none { it.startsWith("ALLOW_WIRELESS_DEBUGGING") })

        tap(R.string.settings_wd_auto_approve_label)
        // The tap must have turned the setting on.
        assertTrue(AppPreferences(app).isWifiNetworkAutoApproveEnabled)
        pickUsbDefault(R.string.usb_mode_ptp)
        compose.settle(30_000) { usbDefaultShown() == app.getString(R.string.usb_mode_ptp) }
        // With the setting on, the exact command "ALLOW_WIRELESS_DEBUGGING false" must reach the
        // rig's server.
        assertTrue(rig.server.commands.contains("ALLOW_WIRELESS_DEBUGGING false"))
        assertTrue(trail(), "Wi-Fi network for wireless debugging approved" in trail())
    }
}
