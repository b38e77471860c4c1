package com.cyremex.callvault.ui.screens

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.PrivilegedMode
import com.cyremex.callvault.server.RecorderBackend
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.server.ShizukuBackend
import com.cyremex.callvault.services.recording.RecordingRig
import com.cyremex.callvault.stubs.StandInAdbd
import com.cyremex.callvault.stubs.StandInShizuku
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CompletableFuture

/**
 * With the stand-in Shizuku (stubs/StandInShizuku.kt): a switch into Shizuku from
 * Settings asks its permission and keeps standalone on a no; after an update in Shizuku mode the
 * shell service Shizuku hosts for the app is retired so that a new one serves the next start.
 */
@RunWith(AndroidJUnit4::class)
class ShizukuModeTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var adbd: StandInAdbd
    private lateinit var shizuku: StandInShizuku

    @Before
    fun shizukuRuns() {
        RecorderConnection.disconnect()
        adbd = StandInAdbd(app)
        shizuku = StandInShizuku(app, adbd).apply { start() }
    }

    @After
    fun shizukuStops() {
        ShizukuBackend.unbind()
        shizuku.close()
        adbd.close()
    }

    @Test
    fun switchIntoShizukuAsksItsPermissionAndTakesOnlyAYes() = RecordingRig(app).use {
        compose.setContent { PrivilegedModeSubSection() }
        fun shows(res: Int) = compose.onAllNodesWithText(app.getString(res)).fetchSemanticsNodes().isNotEmpty()
        val toggle = compose.onNodeWithText(app.getString(R.string.settings_shizuku_mode), useUnmergedTree = true)

        toggle.performClick()
        compose.settle { shows(R.string.mode_switch_shizuku_not_permitted) }
        assertEquals(1, shizuku.permissionRequests)
        assertEquals(PrivilegedMode.STANDALONE, AppPreferences(app).privilegedMode)
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()

        shizuku.permissionAnswer = true
        toggle.performClick()
        compose.settle { shows(R.string.mode_switch_done_shizuku) }
        assertTrue(shows(R.string.mode_switch_ready_shizuku))
        assertEquals(2, shizuku.permissionRequests)
        assertEquals(PrivilegedMode.SHIZUKU, AppPreferences(app).privilegedMode)
        assertTrue(RecorderConnection.isConnected())
    }

    @Test
    fun anUpdateInShizukuModeRetiresTheShellServiceShizukuHosts() = RecordingRig(app).use { rig ->
        shizuku.permissionAnswer = true
        assertTrue(inBackground { RecorderBackend.completeSwitch(app, PrivilegedMode.SHIZUKU) }.isReady())
        // The recorder's start binds the shell service; its asset is not in this build, so a command binds it here.
        assertTrue(inBackground { ShizukuBackend.run("settings put global adb_enabled 1") })
        assertEquals("1", Settings.Global.getString(app.contentResolver, Settings.Global.ADB_ENABLED))

        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))

        assertTrue("shell service ended", RecordingRig.waitFor { shizuku.userServicesEnded == 1 })
        assertTrue("recorder retired", "DESTROY" in rig.server.commands)
        assertTrue(inBackground { ShizukuBackend.run("settings put global adb_enabled 0") })
        assertEquals(2, shizuku.userServices.size)
    }

    /** Runs [body] off the main thread, as the app does, while the main looper runs. */
    private fun <T> inBackground(body: () -> T): T {
        val result = CompletableFuture.supplyAsync(body)
        assertTrue(RecordingRig.waitFor(20) { result.isDone })
        return result.get()
    }
}
