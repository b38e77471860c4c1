/*
 * Checks SettingsToggleRow and SettingsExplanation under a Compose test rule, run by Robolectric
 * on SDK 35. In the first test the checked state lives in a remembered local, so a tap must run
 * onCheckedChange, flip that state and recompose the row as on. In the second test
 * LocalSettingsDescriptionsAsInfo is provided as true. There the description and the explanation
 * must stay out of the tree until the info button, found by its content description, is tapped.
 */
package com.cyremex.callvault.ui.screens

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyremex.callvault.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The switch row: a tap toggles it; its description moves into the ⓘ dialog in the info layout. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class SettingsComponentsTest {

    /**
     * The rule owns the composition that each test sets with setContent.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Expected texts are read from the same resources the rows render, so the lookups follow the
     * current locale.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun tapTogglesAndTheDescriptionShowsUnderTheTitle() {
        compose.setContent {
            // The state is held by the test's own composition, so assertIsOn can pass only if the
            // row calls onCheckedChange with true and the new value comes back in as checked.
            var on by remember { mutableStateOf(false) }
            SettingsToggleRow(label = "Record calls", checked = on, onCheckedChange = { on = it }, description = "All of them")
        }
        // The unmerged tree is searched so the description is matched as its own node, not only
        // inside the row's merged node.
        compose.onNodeWithText("All of them", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Record calls", useUnmergedTree = true).performClick()
        // This lookup uses the merged tree, where the node carries the toggle state that
        // assertIsOn reads.
        compose.onNodeWithText("Record calls").assertIsOn()
    }

    @Test
    fun inTheInfoLayoutTheDescriptionOpensFromTheInfoButton() {
        compose.setContent {
            CompositionLocalProvider(LocalSettingsDescriptionsAsInfo provides true) {
                SettingsToggleRow("Record calls", false, {}, description = "All of them")
                SettingsExplanation("Explained below")
            }
        }
        // With descriptions shown as info, the description must be absent from the tree, not
        // merely hidden.
        compose.onNodeWithText("All of them", useUnmergedTree = true).assertDoesNotExist()
        compose.onNodeWithText("Explained below").assertDoesNotExist()
        // The info button is found by its resource label, not by a literal, so the test follows
        // translations.
        compose.onNodeWithContentDescription(app.getString(R.string.settings_info_about)).performClick()
        // After the tap the description appears in the dialog.
        compose.onNodeWithText("All of them").assertExists()
    }
}
