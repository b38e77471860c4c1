/*
 * Runs the Hub section of HomeScreen with a HomeViewModel built by hand, against stored state that
 * setUp plants: an available update tag, an older what's-new version and one recorded one-sided
 * failure. Each test reads the screen and the model's uiState together. It settles on uiState
 * fields where the outcome lives in the model and on node text where it lives on screen. What's
 * new comes first and the update pop-up after it, so tests that click beneath them dismiss both in
 * that order. The recorder tests switch developer options and grants on and bracket the recorder
 * with RecordingRig.
 */
package com.cyremex.callvault.ui.screens

import android.Manifest
import android.app.Application
import android.provider.CallLog
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.RecordingState
import com.cyremex.callvault.data.health.FailureReason
import com.cyremex.callvault.data.health.SetupHealthStore
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.server.RecorderConnection
import com.cyremex.callvault.services.recording.RecordingRig
import com.cyremex.callvault.ui.navigation.HomeSection
import com.cyremex.callvault.ui.theme.CallVaultTheme
import com.cyremex.callvault.ui.viewmodels.HomeViewModel
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Hub: the recording switch and status, the setup health, the update banner and pop-up, what's new. */
@RunWith(RobolectricTestRunner::class)
class HomeHubTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    private lateinit var fx: LibraryFixture
    private lateinit var model: HomeViewModel

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fx = LibraryFixture()
        prefs.availableUpdateTag = "v99.0.0"
        // An update from an older version has something new to tell.
        prefs.whatsNewSeenVersion = "0.1"
        // One ONE_SIDED failure, stamped with the current time and given null as its last
        // argument, gives the health card something to report.
        SetupHealthStore(app).recordFailure(System.currentTimeMillis(), FailureReason.ONE_SIDED, null)
        // The model is created only after every stored value above is written, so nothing it reads
        // at start predates them.
        model = HomeViewModel(app)
        compose.setContent { CallVaultTheme { HomeScreen(HomeSection.Hub, {}, {}, null, {}, null, {}, model) } }
        compose.settle { !model.uiState.value.isLoading }
    }

    @After
    fun tearDown() {
        // A view model created directly has no owner to clear it, so its scope is cancelled here
        // to stop its coroutines before the fixture and the database are closed.
        model.viewModelScope.cancel()
        fx.close()
        closeTranscriptDatabase()
    }

    private fun text(id: Int) = app.getString(id)

    @Test
    fun whatsNewAndTheUpdateOfferShowOnceThenTheBannerStays() {
        compose.onNodeWithText(text(R.string.whatsnew_251_title)).assertExists()
        // Exactly one OK button is on screen, so the update pop-up is not showing while what's new
        // is open.
        compose.onAllNodesWithText(text(R.string.general_ok)).fetchSemanticsNodes().size.let { assertEquals(1, it) }
        compose.onNodeWithText(text(R.string.general_ok)).performClick()
        compose.onNodeWithText(text(R.string.update_popup_title)).assertExists()
        compose.onNodeWithText(text(R.string.update_popup_later)).performClick()
        // Later clears the session's pop-up tag in the model, and the banner is asserted only
        // after that settles.
        compose.settle { model.uiState.value.updatePopupSessionTag == null }

        compose.onNodeWithText(text(R.string.update_popup_title)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.home_update_banner_title), substring = true).assertExists()
        // Dismissing what's new stores the running build's version name.
        assertEquals(com.cyremex.callvault.BuildConfig.VERSION_NAME, prefs.whatsNewSeenVersion)
    }

    @Test
    fun theHealthCardTellsTheLastFailureAndTheSwitchStopsRecording() {
        compose.onNodeWithText(text(R.string.general_ok)).performClick()
        compose.onNodeWithText(text(R.string.update_popup_later)).performClick()
        // The card's text for a one-sided failure matches the failure planted in setUp.
        compose.settle { compose.onAllNodesWithText(text(R.string.home_health_failed_one_sided)).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription(text(R.string.home_recording_stop)).performClick()
        compose.settle { model.uiState.value.status == HomeViewModel.HomeStatus.STOPPED }
        assertEquals(RecordingState.STOPPED, prefs.recordingState)
        compose.onNodeWithText(text(R.string.home_status_stopped_title)).assertExists()
    }

    @Test
    fun withTheRecorderReadyACallInTheLogThatNothingCapturedIsTold() {
        // Ready: developer options on, the secure-settings grant held, the recorder answering.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        // READ_CALL_LOG is granted too, so the call added below can be read from the log.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS, Manifest.permission.READ_CALL_LOG)
        RecordingRig(app).use {
            RecorderConnection.connect(app)
            // The first sweep starts the watch; a call after it that no capture accounts for is told.
            model.refresh()
            // A windowStart above 0 marks that the first sweep has started the watch, and the call
            // is added only after that.
            compose.settle { model.uiState.value.status == HomeViewModel.HomeStatus.READY && SetupHealthStore(app).read().windowStart > 0 }
            // The call is stamped with the current time, so it falls after the watch began.
            fx.addCall(System.currentTimeMillis(), 120, CallLog.Calls.OUTGOING_TYPE, "+15550777")
            model.refresh()
            // The expected message is the string formatted with the same number, so a match shows
            // the call was named.
            val told = app.getString(R.string.home_health_call_not_recorded, "+15550777")
            compose.settle { compose.onAllNodesWithText(told).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun theStatusSaysStartingWhileTheRecorderDoesNotAnswerAndReadyOnceItDoes() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // With the recorder disconnected, the readiness check gets no answer and the status
        // settles at STARTING.
        RecorderConnection.disconnect()
        compose.onNodeWithText(text(R.string.general_ok)).performClick()
        compose.onNodeWithText(text(R.string.update_popup_later)).performClick()
        model.refresh()
        compose.settle { model.uiState.value.status == HomeViewModel.HomeStatus.STARTING }
        compose.onNodeWithText(text(R.string.notif_readiness_starting_text)).assertExists()
        compose.onNodeWithText(text(R.string.home_status_ready_title)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.home_all_set_message)).assertDoesNotExist()

        RecordingRig(app).use {
            // Recording is set to stopped, so the start control is the one offered.
            prefs.recordingState = RecordingState.STOPPED
            model.refresh()
            compose.settle { model.uiState.value.status == HomeViewModel.HomeStatus.STOPPED }
            compose.onNodeWithContentDescription(text(R.string.home_recording_start)).performClick()
            // A 30 000 ms bound is passed to settle, and each check first moves the Compose test
            // clock 500 ms, so the switch's delays elapse while the test waits.
            compose.settle(30_000) {
                // The switch waits on the recorder in the screen's scope, whose delays run on the compose test clock.
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodesWithText(text(R.string.home_status_ready_title)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
