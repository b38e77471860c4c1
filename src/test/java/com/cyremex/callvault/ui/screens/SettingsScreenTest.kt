/*
 * Drives the full SettingsScreen inside a ComponentActivity, wrapped in CallVaultTheme and backed
 * by a real SettingsViewModel. Each test checks that a change lands either in AppPreferences or in
 * the system service it targets: WorkManager, started activities, notifications, the clipboard or
 * LocaleManager. The helpers share one pattern: find the list by its scroll-to-index action,
 * scroll it to a node with the wanted text, click the text, then wait for idle. open() composes
 * the screen and expands one group, and tap and pick assume it has run. setUp installs a
 * synchronous test WorkManager and grants the notification permission before any test composes.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import android.app.Activity
import android.app.LocaleManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import com.cyremex.callvault.utils.AppLogger
import java.io.File
import org.junit.Assert.assertFalse
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** The settings rows on SettingsScreen, the time picker among them, with the real SettingsViewModel. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SettingsScreenTest {
    /**
     * An activity rule is needed because tests move the activity's lifecycle and answer activities
     * it starts for a result.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Tests seed preferences through this instance before composing and read results through it
     * afterwards.
     */
    private val prefs = AppPreferences(app)

    @Before
    fun setUp() {
        // With a SynchronousExecutor, enqueued work is recorded at once, so the scheduled work can
        // be read right after the OK tap.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granting POST_NOTIFICATIONS lets the debug-logging notification be posted and counted.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * The settings list is located by the scroll-to-index action that a lazy list exposes.
     */
    private fun list() = compose.onNode(hasScrollToIndexAction())

    /** Shows the settings and opens [group]. */
    private fun open(group: SettingsGroup) {
        val model = SettingsViewModel(app)
        compose.setContent { CallVaultTheme { SettingsScreen(model) } }
        // Scrolling to the node brings a group title that lies below the small test screen into
        // composition before it is looked up.
        list().performScrollToNode(hasText(text(titleOf(group))))
        // When the title matches several nodes the last one is used, and the click is sent as a
        // semantics action, so it needs no on-screen position.
        compose.onAllNodesWithText(text(titleOf(group))).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun tap(id: Int) {
        list().performScrollToNode(hasText(text(id)))
        // The second scroll brings the row fully into view, because performClick touches the
        // node's bounds.
        compose.onAllNodesWithText(text(id)).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun pick(label: Int, option: String) {
        tap(label)
        // The last match is taken, because the row itself may already show the same text as its
        // current choice.
        compose.onAllNodesWithText(option).onLast().performClick()
        compose.waitForIdle()
    }

    /**
     * Any condition can be waited on through the rule's settle.
     */
    private fun settle(done: () -> Boolean) = compose.settle(done = done)


    @Test
    fun theTimePickerStoresTheTranscriptionTimeAndSchedulesTheBatch() {
        // Automatic mode and hour 2 are stored before the screen reads them, so picking "05" must
        // move the stored hour from 2 to 5.
        prefs.transcriptionMode = com.cyremex.callvault.data.TranscriptionMode.AUTOMATIC
        prefs.transcriptionHour = 2
        open(SettingsGroup.WHEN_TO_TRANSCRIBE)
        tap(R.string.transcription_time_label)
        compose.onNodeWithText(text(R.string.transcription_hour_label)).performClick()
        compose.onAllNodesWithText("05").onLast().performClick()
        compose.onNodeWithText(text(R.string.general_ok)).performClick()
        compose.waitForIdle()
        assertEquals(5, prefs.transcriptionHour)
        // single() fails unless exactly one work item is registered under SWEEP_WORK, and that
        // item must be ENQUEUED.
        val sweep = WorkManager.getInstance(app).getWorkInfosForUniqueWork(com.cyremex.callvault.transcription.TranscriptionScheduler.SWEEP_WORK).get()
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, sweep.single().state)
    }

    @Test
    fun askModeShowsTheAfterCallRowsAndTheUnansweredActionIsStored() {
        open(SettingsGroup.CALLS_TO_RECORD)
        // Choosing ASK makes the unanswered-call row available; switching back to KEEP must remove
        // it, which the empty node list checks.
        pick(R.string.settings_after_call_mode_label, text(R.string.settings_after_call_mode_ask))
        assertEquals(AppPreferences.AfterCallMode.ASK, prefs.afterCallMode)
        pick(R.string.settings_after_call_unanswered_label, text(R.string.settings_after_call_unanswered_delete))
        assertEquals(AppPreferences.AfterCallUnanswered.DELETE_AFTER_24H, prefs.afterCallUnanswered)
        pick(R.string.settings_after_call_mode_label, text(R.string.settings_after_call_mode_keep))
        assertEquals(AppPreferences.AfterCallMode.KEEP, prefs.afterCallMode)
        compose.onAllNodesWithText(text(R.string.settings_after_call_unanswered_label)).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun thePopUpStyleAsksForTheOverlayGrantAndIsStoredOnReturn() {
        // ASK is stored before the screen reads it, so the style row can be reached.
        prefs.afterCallMode = AppPreferences.AfterCallMode.ASK
        open(SettingsGroup.CALLS_TO_RECORD)
        pick(R.string.settings_after_call_style_label, text(R.string.settings_after_call_style_popup))
        // Choosing the popup without the overlay grant brings up a prompt that starts the system
        // overlay settings, and the stored style stays NOTIFICATION until the grant.
        compose.onAllNodesWithText(text(R.string.permission_overlay_title)).onLast().performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertEquals(AppPreferences.AfterCallAskStyle.NOTIFICATION, prefs.afterCallAskStyle)

        // Granting the overlay and moving the activity through STARTED back to RESUMED stands for
        // the return from system settings, after which the screen stores POPUP.
        ShadowSettings.setCanDrawOverlays(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertEquals(AppPreferences.AfterCallAskStyle.POPUP, prefs.afterCallAskStyle)
    }

    @Test
    fun theCodecAndAFileNamePresetAreStoredWithTheExampleName() {
        open(SettingsGroup.SOUND_AND_NAMES)
        pick(R.string.settings_audio_codec, text(R.string.audio_codec_aac))
        assertEquals("aac", prefs.audioCodec)
        tap(R.string.settings_file_name_template)
        compose.onNodeWithText(text(R.string.settings_file_name_template_preset)).performClick()
        // The menu may reach past the small test screen: the item's click action is used.
        compose.onAllNodesWithText(text(R.string.settings_file_name_preset_number_date)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The chosen preset is stored only once the dialog is saved.
        compose.onNodeWithText(text(R.string.save_changes)).performClick()
        compose.waitForIdle()
        // The number-and-date preset stores this template, and its label is still found, as a
        // substring, on screen afterwards.
        assertEquals("{phone_number}_{date}", prefs.fileNameTemplate)
        compose.onAllNodesWithText(text(R.string.settings_file_name_preset_number_date), substring = true).onFirst().assertExists()
    }

    @Test
    fun anExportedFileIsImportedAfterTheOverwriteConfirmation() {
        // The export is taken while the theme is LIGHT and the theme is then set to DARK, so only
        // a real import can bring LIGHT back.
        prefs.themeMode = AppPreferences.ThemeMode.LIGHT
        val model = SettingsViewModel(app)
        val folder = File(app.filesDir, "picked")
        // The provider serves files from this folder, and the document uri built below names the
        // file written here.
        FolderDocumentsProvider.register(folder)
        File(folder, "settings.json").writeText(model.exportSettingsJson())
        prefs.themeMode = AppPreferences.ThemeMode.DARK
        compose.setContent { CallVaultTheme { SettingsScreen(model) } }
        // The search brings up the backup row.
        compose.onNode(hasSetTextAction()).performTextInput("import")
        tap(R.string.settings_import)
        // The import row starts ACTION_OPEN_DOCUMENT for a result, and the test answers with
        // RESULT_OK and the document's uri, as a picker would.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        val uri = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root:settings.json")
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.settle { compose.onAllNodesWithText(text(R.string.settings_import_confirm_title)).fetchSemanticsNodes().isNotEmpty() }
        // Nothing is applied before confirmation: the theme is still DARK while the dialog shows.
        assertEquals(AppPreferences.ThemeMode.DARK, prefs.themeMode)
        compose.onNodeWithText(text(R.string.settings_import_confirm_button)).performClick()
        compose.waitForIdle()
        assertEquals(AppPreferences.ThemeMode.LIGHT, prefs.themeMode)
    }

    @Test
    fun debugLoggingPostsItsNotificationShowsTheLogTailAndSharesARedactedReport() {
        // Sharing the report goes through the file provider, which is registered here by hand.
        registerFileProvider()
        open(SettingsGroup.HELP_AND_ABOUT)
        tap(R.string.settings_debug_logging_enabled)
        assertTrue(prefs.isLoggingEnabled)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Turning logging on posts exactly one notification, and turning it off removes it again.
        assertEquals(1, notifications.allNotifications.size)
        // The line is logged while logging is on, so it reaches the log file that the next row
        // shows and the report carries.
        AppLogger.i("CV:Test", "Call from +44 20 7946 0958")
        tap(R.string.settings_debug_logging_enabled)
        assertEquals(0, notifications.allNotifications.size)

        tap(R.string.settings_debug_log_file)
        compose.settle { compose.onAllNodesWithText("Call from", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text(R.string.settings_bugreport_share)).onLast().performClick()
        compose.settle { shadowOf(app).peekNextStartedActivity() != null }
        // The share arrives wrapped, with the send intent stored in EXTRA_INTENT; the test reads
        // each stream uri's last segment as a file name under filesDir/logs.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val report = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
            .joinToString("\n") { File(File(app.filesDir, "logs"), it.lastPathSegment!!).readText() }
        assertTrue(report.contains("CallVault bug report") && report.contains("Call from"))
        // The report keeps the log text but loses the digits of the logged number, so redaction
        // applies to the files that are shared.
        assertFalse(report.contains("7946"))
    }

    @Test
    fun copyVersionCopiesTheVersionTheRowShows() {
        open(SettingsGroup.HELP_AND_ABOUT)
        // A second view model supplies the expected version: the row must show it, and the copy
        // must put the same text first on the clipboard.
        val version = SettingsViewModel(app).getAppVersion()
        compose.onAllNodesWithText(version).onFirst().assertExists()
        tap(R.string.settings_copy_version)
        assertEquals(version, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theChosenLanguageIsTheAppsLanguage() {
        open(SettingsGroup.APP)
        val locales = app.getSystemService(LocaleManager::class.java)!!
        // Choosing English sets the app locales to the tag "en", and choosing the system option
        // clears them to an empty list.
        pick(R.string.settings_language, "English")
        assertEquals("en", locales.applicationLocales.toLanguageTags())
        compose.onAllNodesWithText("English").onFirst().assertExists()
        pick(R.string.settings_language, text(R.string.settings_language_system))
        assertTrue(locales.applicationLocales.isEmpty)
    }

    /** The manifest's file provider, which shares the report. */
    private fun registerFileProvider() {
        // Mirrors a FileProvider manifest entry: the authority packageName.fileprovider, the grant
        // flag, and the paths resource under the meta-data key that FileProvider reads.
        val info = android.content.pm.ProviderInfo().apply {
            authority = "${app.packageName}.fileprovider"
            name = androidx.core.content.FileProvider::class.java.name
            packageName = app.packageName
            applicationInfo = app.applicationInfo
            grantUriPermissions = true
            metaData = android.os.Bundle().apply { putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths) }
        }
        shadowOf(app.packageManager).addOrUpdateProvider(info)
    }
}
