/*
 * Drives single settings rows against the real AppPreferences under Robolectric. A tap or a menu
 * pick in a composed row must change the stored value, which the test reads back through the same
 * prefs object. The hide-recordings test feeds a SettingsViewModel's updateTrigger back into the
 * row. It then watches a .nomedia file in a LibraryFixture folder appear and vanish. The licences
 * test only waits until a known library entry is listed.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.data.recordings.LibraryFixture
import com.cyremex.callvault.ui.viewmodels.SettingsViewModel
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A switch row and a dropdown row store what the user picks; hiding recordings from the gallery. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SettingsRowsTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One AppPreferences serves the whole class: the rows are built with it and the assertions
     * read through it.
     */
    private val prefs = AppPreferences(app)

    @Test
    fun aToggleAndADropdownChangeTheStoredSettings() {
        compose.setContent {
            Column {
                MergeSubSection(prefs, 0)
                WirelessDebuggingModeRow()
            }
        }
        // The default is on, so the single tap must turn it off; starting from off would not tell
        // a toggle apart from no change.
        assertTrue(prefs.isKeepOriginalsAfterMerge)
        compose.onNodeWithText(app.getString(R.string.settings_merge_keep_originals_title), useUnmergedTree = true).performClick()
        // The click's recomposition and preference write are allowed to finish before the value is
        // read.
        compose.waitForIdle()
        assertFalse(prefs.isKeepOriginalsAfterMerge)

        // "Keep on" keeps wireless debugging on once it is on, without forcing it on.
        compose.onAllNodesWithText(app.getString(R.string.settings_wd_mode_label)).onFirst().performClick()
        // The option comes from the menu that the label's first match opened; the two flags
        // together tell this option apart.
        compose.onNodeWithText(app.getString(R.string.settings_wd_mode_keep_on)).performClick()
        compose.waitForIdle()
        assertTrue(prefs.isWirelessDebuggingNeverTurnOff)
        assertFalse(prefs.isWirelessDebuggingEnforced)
    }

    @Test
    fun hidingRecordingsPutsAndTakesANomediaMarkerInTheFolder() {
        val fx = LibraryFixture()
        // The marker is expected directly in the fixture's folder.
        val marker = File(fx.folder, ".nomedia")
        val settings = SettingsViewModel(app)
        // The trigger's current value is passed in, so the row recomposes whenever the view model
        // emits a new one.
        compose.setContent { HideRecordingsRow(prefs, settings.updateTrigger.collectAsState().value, settings) }
        val row = compose.onNodeWithText(app.getString(R.string.settings_hide_recordings_label), useUnmergedTree = true)
        row.performClick()
        // The wait is on the file itself rather than on composition idle.
        compose.settle { marker.exists() }
        row.performClick()
        compose.settle { !marker.exists() }
        // After two taps the preference is off again, matching the removed marker.
        assertFalse(prefs.isHideRecordingsEnabled)
        fx.close()
    }

    /** The licences dialog of Settings → About lists the libraries (aboutlibraries 13 needs compose 1.9). */
    @Test
    fun theLicencesListShowsTheLibraries() {
        // The dialog is given an empty trailing lambda, since nothing here acts on it.
        compose.setContent { LicensesDialog {} }
        // The condition is polled until a node with the library's name exists, not asserted once.
        compose.settle { compose.onAllNodesWithText("Activity Compose").fetchSemanticsNodes().isNotEmpty() }
    }
}
