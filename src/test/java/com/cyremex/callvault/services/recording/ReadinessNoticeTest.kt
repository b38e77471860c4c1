/*
 * Checks the keep-alive service's readiness notice when USB and wireless debugging are off, no
 * network is present and no recorder is connected, while recording is meant to be active. The
 * service is started twice under those conditions. Without the secure-settings permission, the
 * notice must carry the no-debugging text and no buttons. After that permission is granted, a
 * second instance must show the needs-Wi-Fi text with exactly one turn-USB-on action. The first
 * instance is destroyed before the grant, so the second start is judged on its own.
 */
package com.cyremex.callvault.services.recording

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.server.RecorderConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/**
 * With USB and wireless debugging off and no recorder, the keep-alive's notice says why;
 * once the app holds the secure-settings grant, the notice offers to turn USB debugging back on.
 */
@RunWith(RobolectricTestRunner::class)
class ReadinessNoticeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun usbDebuggingOffShowsWhyAndOffersToTurnItOn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        // The adbd init property reads stopped, so the debugging daemon also looks not running,
        // not only the two settings.
        ShadowSystemProperties.override("init.svc.adbd", "stopped")
        // With every network removed, nothing connects the phone, which leaves the debugging route
        // as the only thing the notice can talk about.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).clearAllNetworks()
        // Recording is wanted and no recorder is connected, the gap the notice is there to
        // explain.
        AppPreferences(app).recordingState = RecordingState.ACTIVE
        RecorderConnection.disconnect()

        // Flags 0 and start id 1 deliver one plain start command to a fresh instance.
        val noGrant = Robolectric.buildService(DaemonKeepAliveService::class.java).create().startCommand(0, 1)
        // Polled rather than read at once: waitFor runs the main looper between checks for up to
        // ten seconds, so work the service posts there can land first.
        assertTrue(RecordingRig.waitFor { text() == app.getString(ReadinessNoticeText.text(ReadinessNotice.NO_DEBUGGING)) })
        // Without the grant the notice can only explain, so it must carry no action at all.
        assertEquals(emptyList<String>(), actions())
        noGrant.destroy()

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val granted = Robolectric.buildService(DaemonKeepAliveService::class.java).create().startCommand(0, 1)
        assertTrue(RecordingRig.waitFor { text() == app.getString(ReadinessNoticeText.text(ReadinessNotice.NEEDS_WIFI)) })
        // The list must hold exactly this one title, so an extra button fails the test just as a
        // missing one does.
        assertEquals(listOf(app.getString(com.cyremex.callvault.R.string.notif_action_turn_usb_on)), actions())
        granted.destroy()
    }

    /**
     * The first posted notification, or null when none exists, in which case text() gives null and
     * actions() an empty list.
     */
    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.firstOrNull()

    /**
     * Reads the body text under the standard notification extra key, turned into a plain string
     * for comparison.
     */
    private fun text(): String? = notice()?.extras?.getCharSequence("android.text")?.toString()

    private fun actions(): List<String> = notice()?.actions?.map { it.title.toString() }.orEmpty()
}
