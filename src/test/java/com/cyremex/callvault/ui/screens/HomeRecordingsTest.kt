/*
 * Drives the Home screen's Recordings section under Robolectric, over a LibraryFixture folder with
 * two recordings and a call log with two calls. It checks rows and filters, sorting, starring,
 * deleting, a Drive-only delete, a custom file-name template and SIM labels. setUp fixes the
 * default zone to UTC, installs a synchronous WorkManager, grants call-log access and fills the
 * folder and log. It then builds one HomeViewModel, composes HomeScreen with it and waits until
 * two recordings are loaded. Each test acts through the UI and then waits with settle on the
 * model's uiState or the semantics tree, since results come back from background dispatchers.
 */
package com.cyremex.callvault.ui.screens

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.provider.CallLog
import android.telecom.PhoneAccountHandle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.RecordingCatalog
import com.cyremex.callvault.data.recordings.RecordingDirection
import com.cyremex.callvault.data.recordings.RecordingMetadata
import com.cyremex.callvault.integrations.scrcpy.ScrcpyAudioCodec
import com.cyremex.callvault.utils.RecordingFileNameFormatter
import com.cyremex.callvault.stubs.FolderDocumentsProvider
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import java.io.File
import java.nio.file.Files
import java.util.Date
import kotlinx.coroutines.runBlocking
import java.util.TimeZone
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Home's Recordings section over a folder of recordings and a call log. */
@RunWith(RobolectricTestRunner::class)
class HomeRecordingsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Rebuilt in every setUp and closed in tearDown, so each test starts from the same two files
     * and two calls.
     */
    private lateinit var fx: LibraryFixture
    /**
     * The same instance is handed to HomeScreen, so tests can assert on its uiState directly
     * instead of only on rendered text.
     */
    private lateinit var model: HomeViewModel

    // 2025-01-01 12:00:00 UTC.
    private val noon = 1_735_732_800_000L
    /**
     * The name carries the time, the token "in" and the number +15550123, which the tests look for
     * in row text.
     */
    private val alice = "20250101_120000.000+0000_in_+15550123.ogg"
    /**
     * Two hours after alice, so it is the newest and first row; its token "voip-whatsapp" is why
     * exactly one node shows "Whatsapp".
     */
    private val bob = "20250101_140000.000+0000_voip-whatsapp_Bob.ogg"

    @Before
    fun setUp() {
        // Changes the default zone for the whole JVM, and tearDown does not restore it, so
        // local-time formatting gives the same result on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // Work the screen enqueues then runs on the enqueuing thread, so it finishes inside the
        // test's own waits.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The call rows come from CallLog entries, which Android guards with this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        fx = LibraryFixture()
        fx.put(alice)
        fx.put(bob, "part2.ogg")
        // Same number as alice and 10_000 ms after alice's start, so this call sits on that
        // recording and gets no row of its own.
        fx.addCall(noon + 10_000, 42, CallLog.Calls.INCOMING_TYPE, "+15550123")
        // One hour after noon from a number with no recording: it keeps its own row until the
        // "recorded" filter hides it.
        fx.addCall(noon + 3_600_000, 0, CallLog.Calls.MISSED_TYPE, "+15550999")
        // Built only after the folder and log are filled; the settle below waits until its load
        // reports both files.
        model = HomeViewModel(app)
        compose.setContent {
            CallVaultTheme {
                // Only the section and the model matter here; the other callbacks are empty
                // lambdas and the optional values are null.
                HomeScreen(HomeSection.Recordings, {}, {}, null, {}, null, {}, model)
            }
        }
        // recordings counts files, not calls, so 2 means both files are read; isLoading must also
        // be false so later finders do not see a half-built list.
        compose.settle { model.uiState.value.recordings.size == 2 && !model.uiState.value.isLoading }
    }

    @After
    fun tearDown() {
        // Cancelling first stops the model's coroutines before the folder and database they read
        // are closed.
        model.viewModelScope.cancel()
        fx.close()
        // Drops the process-wide database so the next test's new Application opens its own.
        closeTranscriptDatabase()
    }

    /**
     * Resolving string resources keeps the finders in step with the shown wording instead of
     * hard-coded words.
     */
    private fun text(id: Int) = app.getString(id)

    @Test
    fun recordingsAndCallsAreListedWithTheirOriginAndTheFiltersChangeTheList() {
        compose.onNodeWithText("+15550123", substring = true).assertExists()
        compose.onNodeWithText("Bob", substring = true).assertExists()
        compose.onAllNodesWithText("Whatsapp", substring = true).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        // The missed call has a row of its own; the connected one was absorbed by its recording.
        compose.onNodeWithText("+15550999", substring = true).assertExists()

        // The filter chip shows its current choice, "all", so that label is the thing to tap to
        // open it.
        compose.onNodeWithText(text(R.string.home_calls_filter_all)).performClick()
        compose.onNodeWithText(text(R.string.home_calls_filter_recorded)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("+15550999", substring = true).assertDoesNotExist()

        compose.onNodeWithText(text(R.string.home_sort_chip)).performClick()
        compose.onNodeWithText(text(R.string.home_sort_name)).performClick()
        compose.waitForIdle()
        // With name sorting, '+' (U+002B) comes before 'B' (U+0042) in plain character order, so
        // "+15550123" leads.
        assertEquals(listOf("+15550123", "Bob"), model.uiState.value.visibleRecordings().map { model.uiState.value.sortName(it) })
    }

    @Test
    fun theNewestRowIsStarredThenDeletedFromItsMenu() {
        // Index 0 is the newest row, bob, so the star must land in favouriteKeys as bob's display
        // name.
        compose.onAllNodesWithContentDescription(text(R.string.playback_star))[0].performClick()
        compose.settle { model.uiState.value.favouriteKeys == setOf(bob) }

        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu))[0].performClick()
        compose.onNodeWithText(text(R.string.home_delete)).performClick()
        // The confirmation's button carries the same word.
        compose.onAllNodesWithText(text(R.string.home_delete)).onLast().performClick()
        // Waits until only alice is listed, and the next lines check that the deletion also
        // removed bob's file from the folder.
        compose.settle { model.uiState.value.recordings.map { it.displayName } == listOf(alice) }
        assertFalse(File(fx.folder, bob).exists())
        assertTrue(File(fx.folder, alice).exists())
    }

    @Test
    fun aRecordingKeptInBothPlacesIsDeletedFromDriveOnly() {
        // A temporary directory served by FolderDocumentsProvider under its own authority plays
        // the Drive folder, and the preference points at its tree.
        val drive = Files.createTempDirectory("drive").toFile()
        val authority = "com.cyremex.callvault.test.drive"
        FolderDocumentsProvider.register(drive, authority)
        val tree = FolderDocumentsProvider.treeUri(authority)
        AppPreferences(app).driveFolderUri = tree
        val copy = File(fx.folder, bob).copyTo(File(drive, bob))
        // Records in the catalog that bob also exists at this document URI, named "root:" plus the
        // file name, with the copy's size.
        runBlocking { RecordingCatalog.markDrive(app, bob, DocumentsContract.buildDocumentUriUsingTree(tree, "root:$bob"), copy.length(), false, 1L) }
        model.refresh()
        // refresh() rereads the catalog; the wait ends once a row carries the Drive URI.
        compose.settle { model.uiState.value.recordings.any { it.driveUri != null } }

        compose.onAllNodesWithContentDescription(text(R.string.home_row_menu))[0].performClick()
        compose.onNodeWithText(text(R.string.home_delete)).performClick()
        // Picks the option that removes only the Drive copy; the final tap confirms it.
        compose.onNodeWithText(text(R.string.home_bulk_delete_drive_only), substring = true).performClick()
        compose.onAllNodesWithText(text(R.string.home_delete)).onLast().performClick()
        // The row stays, with its phone copy only.
        compose.settle { !copy.exists() && model.uiState.value.recordings.single { it.displayName == bob }.driveUri == null }
        assertTrue(File(fx.folder, bob).exists())
        drive.deleteRecursively()
    }

    @Test
    fun aRecordingNamedByACustomTemplateShowsItsNumberAndDirection() {
        // Recordings named by this template must still be parsed for number and direction.
        AppPreferences(app).fileNameTemplate = "{direction}_{phone_number}_{date}"
        val metadata = RecordingMetadata("+15550177", RecordingDirection.OUTGOING)
        // The name is built by the same formatter the app uses, for an outgoing call two hours
        // after noon.
        fx.put(RecordingFileNameFormatter.formatFileName(app, metadata, ScrcpyAudioCodec.OPUS, Date(noon + 7_200_000)))
        // pullToRefresh sets isRefreshing, so the wait checks that flag instead of isLoading.
        model.pullToRefresh()
        compose.settle { model.uiState.value.recordings.size == 3 && !model.uiState.value.isRefreshing }

        compose.onNodeWithText(text(R.string.home_filter_direction_chip)).performClick()
        compose.onNodeWithText(text(R.string.home_filter_direction_outgoing)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("+15550177", substring = true).assertExists()
        compose.onNodeWithText("+15550123", substring = true).assertDoesNotExist()
        // No node may read exactly "out", so the raw direction token from the file name is never
        // shown as a label.
        compose.onNodeWithText("out").assertDoesNotExist()
    }

    @Test
    fun withTwoSimsACallShowsTheSimItCameThrough() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        AppPreferences(app).setShowSimLabelEnabled(true)
        // Subscription id and slot index differ by one, so sim(2) sits in slot index 1.
        fun sim(id: Int) = SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1)
            .setDisplayName("Carrier").setCarrierName("Carrier").buildSubscriptionInfo()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(sim(1), sim(2))
        val account = PhoneAccountHandle(ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "8944")
        // Maps the call's phone account to subscription 2, which is how the row's SIM is found.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setPhoneAccountHandleSubscriptionId(account, 2)
        fx.addCall(noon + 7_200_000, 0, CallLog.Calls.MISSED_TYPE, "+15550888", account)
        model.refresh()
        // Exactly one node may carry "SIM 2": the new missed call's row, which went through that
        // account.
        compose.settle { compose.onAllNodesWithText("SIM 2", substring = true).fetchSemanticsNodes().size == 1 }
    }
}
