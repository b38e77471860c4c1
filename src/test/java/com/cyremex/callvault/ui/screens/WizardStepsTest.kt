/*
 * Composes UpdatesStep and ExperimentalRingtoneBody together and taps the update-check and
 * record-from-answer switches, found by their Settings label strings. Both flags start on and must
 * end up off in AppPreferences, read through a fresh instance on the same application context.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import com.cyremex.callvault.data.AppPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The wizard steps that keep their own switches write the same preferences as Settings. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class WizardStepsTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun updatesAndExperimentalStepsWriteTheirPreferences() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = AppPreferences(app)
        // Both defaults are on, so one tap each must turn them off; if a default changes, this
        // precondition fails first.
        assertTrue(prefs.isUpdateCheckEnabled && prefs.isRecordFromAnswerEnabled)
        compose.setContent {
            Column {
                UpdatesStep()
                ExperimentalRingtoneBody()
            }
        }
        compose.onNodeWithText(app.getString(R.string.settings_update_check_label)).performClick()
        compose.onNodeWithText(app.getString(R.string.settings_record_from_answer)).performClick()
        // Both clicks' writes finish before the preferences are read.
        compose.waitForIdle()
        assertFalse(prefs.isUpdateCheckEnabled)
        assertFalse(prefs.isRecordFromAnswerEnabled)
    }
}
