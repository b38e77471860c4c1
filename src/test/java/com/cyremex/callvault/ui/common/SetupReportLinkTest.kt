/*
 * Checks that the setup report link shares log files through a chooser wrapping
 * ACTION_SEND_MULTIPLE. The shared text must keep a logged line and a USB debugging event, but
 * drop digits from that event. The test turns logging on, writes one log line and one event,
 * clicks the link, waits up to 10 s for a started activity, and reads the attached files back from
 * filesDir/logs.
 */
package com.cyremex.callvault.ui.common

import android.app.Application
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.integrations.adb.UsbDebuggingEvents
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SetupReportLinkTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theLinkSharesAReportWithTheLogRedacted() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The provider is registered before the click because the shared Uris are built through
        // it.
        registerFileProvider(app)
        // Logging must be on for the AppLogger line to be written.
        AppPreferences(app).isLoggingEnabled = true
        AppLogger.i("CV:ReportTest", "report test line")
        // The event trail is written as is; only the report redacts it.
        UsbDebuggingEvents.record(app, "call: dialled +44 20 7946 0958")

        compose.setContent { SetupScreenWithReportLink {} }
        compose.onNodeWithTag("setup_report_link").performClick()
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // Each shared Uri is mapped back to a file by its last segment, which only works for files
        // sitting directly in filesDir/logs.
        val files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            .map { File(File(app.filesDir, "logs"), it.lastPathSegment!!) }
        val text = files.joinToString("\n") { it.readText() }
        assertTrue(text.contains("CV:ReportTest: report test line"))
        assertTrue(text.contains("call: dialled"))
        // The event line must survive with its number removed.
        assertFalse(text.contains("7946"))
    }

    /** The manifest's provider. */
    private fun registerFileProvider(app: Application) {
        val info = ProviderInfo().apply {
            authority = "${app.packageName}.fileprovider"
            name = FileProvider::class.java.name
            packageName = app.packageName
            applicationInfo = app.applicationInfo
            grantUriPermissions = true
            // FileProvider reads its path list from this meta-data key; the authority matches
            // packageName plus ".fileprovider".
            metaData = Bundle().apply { putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths) }
        }
        shadowOf(app.packageManager).addOrUpdateProvider(info)
    }
}
