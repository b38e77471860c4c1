/*
 * Runs AppNavigationScreen in a compose rule with onboarding already passed and opens the settings
 * sidebar from Home. For each SettingsGroup it scrolls to the group's card, opens it and scrolls
 * to a row that group holds. It then picks the dark theme, checks the stored preference and
 * samples a pixel of the redrawn Home. Last, it searches for a made-up word to reach the empty
 * state. Native graphics mode is what lets the decor view be drawn into a bitmap with real pixels.
 */
package com.cyremex.callvault

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyremex.callvault.data.AppPreferences
import com.cyremex.callvault.ui.screens.SettingsGroup
import com.cyremex.callvault.ui.screens.titleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home's settings button opens the sidebar, each group opens to its rows, and the theme applies. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = StartScreen.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsSidebarTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)

    private fun text(id: Int) = app.getString(id)

    /** The settings list: the drawer is laid out after Home. */
    private fun list() = compose.onAllNodes(hasScrollToIndexAction()).onLast()

    @Test
    fun homeOpensTheSettingsEachGroupShowsItsRowsAndTheDarkThemeApplies() {
        // A SynchronousExecutor runs any work the screen enqueues on the calling thread, not in
        // the background.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // These two flags, five permissions and the battery exemption are exactly what
        // OnboardingRouteTest finds complete, so the screen opens on Home.
        prefs.disclaimerAccepted = true
        prefs.wizardCompleted = true
        shadowOf(app).grantPermissions(
            "android.permission.POST_NOTIFICATIONS", "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_SECURE_SETTINGS",
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        compose.setContent { AppNavigationScreen() }
        compose.onNodeWithContentDescription(text(R.string.home_open_settings)).performClick()
        compose.waitForIdle()

        // One row per group, each taken from that group's own content.
        val rows = mapOf(
            SettingsGroup.CALLS_TO_RECORD to R.string.settings_carrier_recording,
            SettingsGroup.CALLS_TO_SKIP to R.string.settings_ignore_contacts_incoming,
            SettingsGroup.SOUND_AND_NAMES to R.string.settings_audio_bitrate,
            SettingsGroup.SAVE_AND_SYNC to R.string.settings_storage_target_label,
            SettingsGroup.CLEANING_UP to R.string.settings_merge_keep_originals_title,
            SettingsGroup.CONNECTION to R.string.settings_wd_mode_label,
            SettingsGroup.MODEL_AND_LANGUAGE to R.string.transcription_where_custom,
            SettingsGroup.WHEN_TO_TRANSCRIBE to R.string.transcription_mode_label,
            SettingsGroup.SUMMARIES to R.string.summary_requirements_toggle_label,
            SettingsGroup.HELP_AND_ABOUT to R.string.settings_debug_logging_enabled,
            SettingsGroup.APP to R.string.settings_theme_mode,
        )
        for ((group, row) in rows) {
            // The row has no node before its group opens, which shows it belongs to that group.
            assertEquals(0, compose.onAllNodesWithText(text(row)).fetchSemanticsNodes().size)
            // Off-screen items of a lazy list are not composed, so the card is scrolled into the
            // list first.
            list().performScrollToNode(hasText(text(titleOf(group))))
            // The card may sit under the top bar: its click action is used rather than a tap.
            compose.onAllNodesWithText(text(titleOf(group))).onLast().performSemanticsAction(SemanticsActions.OnClick)
            // performScrollToNode fails when no node matches, so reaching the row is the check
            // itself.
            list().performScrollToNode(hasText(text(row)))
        }

        // Dark is stored and Home is drawn dark at once.
        compose.onAllNodesWithText(text(R.string.settings_theme_mode)).onFirst().performClick()
        compose.onNodeWithText(text(R.string.settings_theme_mode_dark)).performClick()
        compose.waitForIdle()
        assertEquals(AppPreferences.ThemeMode.DARK, prefs.themeMode)
        compose.onNodeWithContentDescription(text(R.string.general_back)).performClick()
        compose.waitForIdle()
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Samples the middle column 10 px above the bottom edge; relative luminance below 0.2
        // means a dark background there.
        assertTrue(android.graphics.Color.luminance(bitmap.getPixel(decor.width / 2, decor.height - 10)) < 0.2f)

        // An unknown word shows the empty state.
        compose.onNodeWithContentDescription(text(R.string.home_open_settings)).performClick()
        // The list is scrolled back to index 0, where the search field is looked for.
        list().performScrollToIndex(0)
        // Matching on both an editable node and the hint text keeps a title with the same words
        // from being picked.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.settings_search_hint))).performTextInput("zzqx")
        // settings_search_none is formatted with the query, so the empty state must echo zzqx.
        compose.onNodeWithText(app.getString(R.string.settings_search_none, "zzqx")).assertExists()
    }
}
