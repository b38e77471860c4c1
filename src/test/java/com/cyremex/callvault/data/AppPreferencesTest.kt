/*
 * Checks that AppPreferences stores its values through the context's shared preferences. One test
 * writes settings through both the Kotlin property form and the Java-style setter form, then reads
 * them back from a new instance. The other test exports the settings to JSON, clears the
 * preferences file, imports the JSON into a new instance and compares the result. Both tests work
 * on the same application context and preferences file.
 */
package com.cyremex.callvault.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A document-tree URI, used only as a value to store and read back.
     */
    private val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARecordings")

    @Test
    fun settingWrittenThroughOneFormReadsBackThroughTheOther() {
        val prefs = AppPreferences(ctx)
        prefs.isVoipRecordingEnabled = true
        prefs.setRecordingFolderUri(folder)
        prefs.setSummaryConfirmRequirements(false)
        // The JVM setter the SetXRef classes bind to, read back through the property.
        AppPreferences::class.java.getMethod("setHandoffPersistEnabled", Boolean::class.javaPrimitiveType).invoke(prefs, false)
        // Auto-detect (null) must not fall back to the default language.
        prefs.transcriptionLanguage = null

        // A new instance can only read what was written to storage, not anything held in memory by
        // prefs.
        val again = AppPreferences(ctx)
        assertTrue(again.isVoipRecordingEnabled())
        assertEquals(folder, again.recordingFolderUri)
        assertFalse(again.summaryConfirmRequirements)
        assertFalse(again.isHandoffPersistEnabled)
        assertNull(again.transcriptionLanguage)
    }

    @Test
    fun exportThenImportRoundTripsIntoFreshPreferences() {
        val prefs = AppPreferences(ctx)
        prefs.themeMode = AppPreferences.ThemeMode.DARK
        prefs.syncScheduleMode = SyncScheduleMode.WEEKLY
        // 5 GiB is 5,368,709,120 bytes, which is larger than an Int can hold, so the product is
        // computed as a Long.
        prefs.storageCapBytes = 5L * 1024 * 1024 * 1024
        prefs.voipExcludedPackages = setOf("org.example.chat", "org.example.voice")
        prefs.setIgnoredContactsIncoming(setOf("+15550123"))
        prefs.transcriptionLanguage = null
        prefs.recordingFolderUri = folder
        val json = prefs.toJson()

        // After clearing, a new instance starts from its defaults, such as the SYSTEM theme.
        ctx.getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        val fresh = AppPreferences(ctx)
        assertEquals(AppPreferences.ThemeMode.SYSTEM, fresh.themeMode)

        // A successful import returns a positive value.
        assertTrue(fresh.importJson(json) > 0)
        // Exporting the imported settings gives the first export back, text for text.
        assertEquals(json, fresh.toJson())
        assertEquals(AppPreferences.ThemeMode.DARK, fresh.themeMode)
        assertEquals(setOf("+15550123"), fresh.getIgnoredContactsIncoming())
        assertNull(fresh.transcriptionLanguage)
        // Folder grants belong to the install and are not carried over.
        assertNull(fresh.recordingFolderUri)
        // A JSON object holding only a theme_mode gives -1.
        assertEquals(-1, fresh.importJson("""{"theme_mode":"light"}"""))
    }
}
